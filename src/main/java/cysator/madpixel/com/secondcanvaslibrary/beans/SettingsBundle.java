/*
 * Immutable pair of a bundle URL and a float size, set once by the constructor and read through
 * two getters.
 */
package cysator.madpixel.com.secondcanvaslibrary.beans;

public class SettingsBundle {
    private float size;
    private String urlBundle;

    public SettingsBundle(float size, String urlBundle) {
        this.size = size;
        this.urlBundle = urlBundle;
    }

    public float getSize() {
        return size;
    }

    public String getUrlBundle() {
        return urlBundle;
    }
}
