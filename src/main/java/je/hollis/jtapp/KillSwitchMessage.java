package je.hollis.jtapp;

// The kill switch message the server sends: its text, whether the app is switched off and the store link.
public class KillSwitchMessage {

    private String message;
    private boolean killSwitchOn = false;
    private String androidLink;

    public KillSwitchMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getKillSwitchOn() {
        return killSwitchOn;
    }

    public void setKillSwitchOn(boolean killSwitchOn) {
        this.killSwitchOn = killSwitchOn;
    }

    public String getAndroidLink() {
        return androidLink;
    }

    public void setAndroidLink(String androidLink) {
        this.androidLink = androidLink;
    }
}
