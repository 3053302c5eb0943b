// The device's own events for the start's console (not the app's): what reaches a phone from outside.
package aviv.device;

class DeviceEvents {
    static final String HELP = "";

    private final Phone phone;

    DeviceEvents(Phone phone) {
        this.phone = phone;
    }

    boolean handle(String[] w, String line) throws Exception {
        return false;
    }
}
