/*
 * Holds one session id; Lombok derives getSession_id/setSession_id, and the class is Serializable.
 */
package com.lanvazo.aviv.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class LoginResponse implements Serializable{
    String session_id;
}
