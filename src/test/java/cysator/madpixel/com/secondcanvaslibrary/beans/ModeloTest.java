/*
 * Writes a Modelo into an Android Parcel, reads it back through CREATOR, and checks that each of
 * its seven constructor values returns through its getter.
 */
package cysator.madpixel.com.secondcanvaslibrary.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeloTest {

    @Test
    public void travelsThroughAParcelIntact() {
        Modelo modelo = new Modelo(12, "https://example.org/obj.zip", "frame_%03d.png", "https://example.org/bg.png", 36, "1.5", false);

        Parcel parcel = Parcel.obtain();
        modelo.writeToParcel(parcel, 0);
        // Writing leaves the position after the data, so without this rewind createFromParcel
        // would start reading at the end.
        parcel.setDataPosition(0);
        Modelo copy = Modelo.CREATOR.createFromParcel(parcel);
        // Safe to release here because copy is already built and no longer reads from the parcel.
        parcel.recycle();

        assertEquals(12, copy.getnCodObjeto());
        assertEquals("https://example.org/obj.zip", copy.getcUrlObjeto());
        assertEquals("frame_%03d.png", copy.getcPatronImagenes());
        assertEquals("https://example.org/bg.png", copy.getcBackground());
        assertEquals(36, copy.getnFrames());
        assertEquals("1.5", copy.getnTamano());
        assertFalse(copy.islVisibleStorytelling());
    }
}
