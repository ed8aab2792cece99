/*
 * Carries a show or hide flag for an overlay plus optional text, which stays null with the
 * one-argument constructor.
 */
package norvivex.dc.common;

public class ShowOverlayEvent {

    private String  text;
    private boolean show;

    public ShowOverlayEvent(boolean show) {
        this.show = show;
    }

    public ShowOverlayEvent(String text, boolean show) {
        this.text = text;
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    public String getText() {
        return text;
    }
}
