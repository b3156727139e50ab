/*
 * Holds one museum's contact, location, price, schedule and featured-item details. All fourteen
 * fields are set once by the constructor and read through getters, and there are no setters.
 * Latitude and longitude are kept as strings, so any caller needing numbers must parse them
 * itself.
 */
package cysator.madpixel.com.secondcanvaslibrary.beans;

public class Museo {
    private int nCodMuseo;
    private String cDireccion;
    private String cCP;
    private String cCiudad;
    private String cTelefono;
    private String cEmail;
    private String cMapa;
    private String cPrecio;
    private String cHorario;
    private String cDestacado;
    private String cLinkDestacado;
    /**
     * Coordinates are stored as text with no parsing or range check here, so malformed values pass
     * through unchanged.
     */
    private String nLatitud;
    private String nLongitud;
    private String cWebsite;

    /**
     * Arguments are purely positional and thirteen of them are Strings, so swapping two compiles
     * silently and only shows up as wrong data on screen.
     */
    public Museo(int nCodMuseo, String cDireccion, String cCP, String cCiudad, String cTelefono, String cEmail,
                 String cMapa, String cPrecio, String cHorario, String cDestacado, String cLinkDestacado,
                 String nLatitud, String nLongitud, String cWebsite) {
        this.nCodMuseo = nCodMuseo;
        this.cDireccion = cDireccion;
        this.cCP = cCP;
        this.cCiudad = cCiudad;
        this.cTelefono = cTelefono;
        this.cEmail = cEmail;
        this.cMapa = cMapa;
        this.cPrecio = cPrecio;
        this.cHorario = cHorario;
        this.cDestacado = cDestacado;
        this.cLinkDestacado = cLinkDestacado;
        this.nLatitud = nLatitud;
        this.nLongitud = nLongitud;
        this.cWebsite = cWebsite;
    }

    public int getnCodMuseo() {
        return nCodMuseo;
    }

    public String getcDireccion() {
        return cDireccion;
    }

    public String getcCP() {
        return cCP;
    }

    public String getcCiudad() {
        return cCiudad;
    }

    public String getcTelefono() {
        return cTelefono;
    }

    public String getcEmail() {
        return cEmail;
    }

    public String getcMapa() {
        return cMapa;
    }

    public String getcPrecio() {
        return cPrecio;
    }

    public String getcHorario() {
        return cHorario;
    }

    public String getcDestacado() {
        return cDestacado;
    }

    public String getcLinkDestacado() {
        return cLinkDestacado;
    }

    public String getnLatitud() {
        return nLatitud;
    }

    public String getnLongitud() {
        return nLongitud;
    }

    public String getcWebsite() {
        return cWebsite;
    }
}
