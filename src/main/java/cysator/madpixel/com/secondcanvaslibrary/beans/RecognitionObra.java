package cysator.madpixel.com.secondcanvaslibrary.beans;

/**
 * An obra whose image is recognised by augmented images: its id and the URL of that image.
 */
public class RecognitionObra {
    private int idObra;
    private String url;

    public RecognitionObra(int idObra, String url) {
        this.idObra = idObra;
        this.url = url;
    }

    public int getIdObra() {
        return idObra;
    }

    public String getUrl() {
        return url;
    }
}
