/*
 * Groups the callback interfaces that library screens use to reach their host: closing an info or
 * purchases fragment, passing purchase prices, a purchase tap and a hashtag tap.
 */
package cysator.madpixel.com.secondcanvaslibrary.interfaces;

import java.util.LinkedHashMap;

import cysator.madpixel.com.secondcanvaslibrary.beans.Compra;

public class MainInterfaces {

    public interface OnInfoObraFragmentListener {
        void onCloseFragmentInteraction();
    }

    public interface OnComprasFragmentListener {
        void onCloseFragmentInteraction();

        void updatePreciosProducts(LinkedHashMap<String, Compra> cCompras);

        void onCompraClick(String cCodCompra);
    }

    public interface OnSocialFichaListener {
        void onSocialFichaClick(String hashtag);
    }
}
