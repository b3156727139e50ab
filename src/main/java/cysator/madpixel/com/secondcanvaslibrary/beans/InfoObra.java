package cysator.madpixel.com.secondcanvaslibrary.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable bean with the title and the info text of an obra. The field order read in the Parcel
 * constructor must match the order written in writeToParcel.
 */
public class InfoObra implements Parcelable {
    private String cTitulo;
    private String cTexto;

    public InfoObra(String cTitulo, String cTexto) {
        this.cTitulo = cTitulo;
        this.cTexto = cTexto;
    }

    public InfoObra(Parcel in) {
        cTitulo = in.readString();
        cTexto = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cTitulo);
        dest.writeString(cTexto);
    }

    public static final Parcelable.Creator<InfoObra> CREATOR = new Parcelable.Creator<InfoObra>() {
        public InfoObra createFromParcel(Parcel parcel) {
            return new InfoObra(parcel);
        }
        public InfoObra[] newArray(int size) {
            return new InfoObra[size];
        }
    };

    public String getTitulo() {
        return cTitulo;
    }

    public String getTexto() {
        return cTexto;
    }
}
