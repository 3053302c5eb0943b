// Stand-in for the NGN SIP stack's NgnMediaType (org.fenvavia.ngn.media).
package org.fenvavia.ngn.media;

public enum NgnMediaType {
    Audio
}
