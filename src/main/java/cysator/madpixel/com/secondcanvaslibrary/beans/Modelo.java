/*
 * Holds the description of one downloadable object (its code, object URL, image pattern,
 * background URL, frame count, a size string and a storytelling visibility flag) and lets it pass
 * between Android components as a Parcelable. writeToParcel writes the seven fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. CREATOR sends unparcelling
 * to that constructor. Only the visibility flag can change after construction, through its setter.
 */
package cysator.madpixel.com.secondcanvaslibrary.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class Modelo implements Parcelable {
    private int nCodObjeto;
    private String cUrlObjeto; // Url del Objeto a descargar.
    private String cPatronImagenes; // Patrón de imágenes en png a descargar.
    private String cBackground; // Url a bajar el fondo del objeto.
    private int nFrames; // Cantidad de frames correspondiente al patrón de imágenes
    private String nTamano;

    /**
     * The default of true is overwritten by both constructors, so it only matters to code added
     * later.
     */
    private boolean lVisibleStorytelling = true;

    public Modelo(int nCodObjeto, String cUrlObjeto, String cPatronImagenes, String cBackground, int nFrames, String nTamano, boolean lVisibleStorytelling) {
        this.nCodObjeto = nCodObjeto;
        this.cUrlObjeto = cUrlObjeto;
        this.cPatronImagenes = cPatronImagenes;
        this.cBackground = cBackground;
        this.nFrames = nFrames;
        this.nTamano = nTamano;
        this.lVisibleStorytelling = lVisibleStorytelling;
    }

    /**
     * Reads must mirror writeToParcel exactly: int, three strings, int, string, int. Reordering
     * either side shifts every later field into the wrong slot.
     */
    public Modelo(Parcel in) {
        nCodObjeto = in.readInt();
        cUrlObjeto = in.readString();
        cPatronImagenes = in.readString();
        cBackground = in.readString();
        nFrames = in.readInt();
        nTamano = in.readString();
        // The flag travels as an int, so any value other than 1 reads back as false.
        lVisibleStorytelling = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
       // No file descriptors are written, so no content flags are reported.
       return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getnCodObjeto());
        dest.writeString(getcUrlObjeto());
        dest.writeString(getcPatronImagenes());
        dest.writeString(getcBackground());
        dest.writeInt(getnFrames());
        dest.writeString(getnTamano());
        // Writes 1 or 0, which the Parcel constructor turns back into true or false.
        dest.writeInt(lVisibleStorytelling ? 1 : 0);
    }

    /**
     * The Android framework looks up this static field by name to rebuild Modelo objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Modelo> CREATOR = new Parcelable.Creator<Modelo>() {
        public Modelo createFromParcel(Parcel parcel) {
            return new Modelo(parcel);
        }
        public Modelo[] newArray(int size) {
            return new Modelo[size];
        }
    };

    /**
     * @return the nCodObjeto
     */
    public int getnCodObjeto() {
        return nCodObjeto;
    }

    /**
     * @return the cUrlObjeto
     */
    public String getcUrlObjeto() {
        return cUrlObjeto;
    }

    /**
     * @return the cPatronImagenes
     */
    public String getcPatronImagenes() {
        return cPatronImagenes;
    }

    /**
     * @return the cBackground
     */
    public String getcBackground() {
        return cBackground;
    }

    /**
     * @return the nFrames
     */
    public int getnFrames() {
        return nFrames;
    }

    public String getnTamano() {
        return nTamano;
    }

    public boolean islVisibleStorytelling() {
        return lVisibleStorytelling;
    }

    public void setVisibleStorytelling(boolean lVisibleStorytelling) {
        this.lVisibleStorytelling = lVisibleStorytelling;
    }
}
