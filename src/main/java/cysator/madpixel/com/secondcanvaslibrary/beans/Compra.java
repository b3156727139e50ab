package cysator.madpixel.com.secondcanvaslibrary.beans;

/**
 * An item on sale: the store's product code, the title to show, its price and whether it is bought.
 */
public class Compra {
    private String cCodCompraProducto;
    private String cTitulo;
    private String cPrecio;
    private boolean bComprado;

    public Compra(String cCodCompraProducto, String cTitulo, boolean bComprado) {
        this.cCodCompraProducto = cCodCompraProducto;
        this.cTitulo = cTitulo;
        this.bComprado = bComprado;
    }

    public String getcCodCompraProducto() {
        return cCodCompraProducto;
    }

    public String getcTitulo() {
        return cTitulo;
    }

    public String getcPrecio() {
        return cPrecio;
    }

    public void setcPrecio(String cPrecio) {
        this.cPrecio = cPrecio;
    }

    public boolean isbComprado() {
        return bComprado;
    }

    public void setbComprado(boolean bComprado) {
        this.bComprado = bComprado;
    }
}
