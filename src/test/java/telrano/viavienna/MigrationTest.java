/*
 * Checks the upgrade of an old favourites file. A globals file holding only the int 1 and a
 * serialized array of typed locations are written before the main screen starts, and the test then
 * reads where each entry ended up. The station becomes a favourite station, the place and the
 * address become recent places, the null entry leaves no trace, and the old file is deleted.
 */
package telrano.viavienna;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import telrano.viavienna.data.Location;
import telrano.viavienna.data.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** A location as an older version of the app saved it, with its type. */
    private static Location saved(int type, String label, double latitude, double longitude) throws Exception {
        // Older saves carried a type; reflection writes it into the public field named type.
        Location location = new Location(label, latitude, longitude);
        Field field = Location.class.getField("type");
        field.setAccessible(true);
        field.setInt(location, type);
        return location;
    }

    @Test
    public void oldFavouritesBecomeFavouriteStationsAndRecentPlaces() throws Exception {
        ViaViennaApplication app = AppTest.app();
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(ViaViennaApplication.GLOBALS_FILENAME, 0))) {
            out.writeInt(1);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("favorites", 0))) {
            out.writeObject(new Location[] {
                saved(Location.TypeStation, "Karlsplatz\nU1, U4", 48.2005, 16.3693),
                saved(Location.TypePlace, "Stephansdom\nStephansplatz 3, 1010 Wien", 48.2085, 16.3731),
                saved(Location.TypeAddress, "Graben 1", 48.2087, 16.3710),
                null});
        }
        AppTest.startMain(true);

        // A station label keeps only the part before the newline: "Karlsplatz\nU1, U4" becomes
        // "Karlsplatz".
        assertEquals(Arrays.asList("Karlsplatz"), Arrays.asList(ViaViennaApplication.readFavoriteStations(app)));
        Place[] recent = ViaViennaApplication.readRecentPlaces(app);
        // The address comes first and the place second, the reverse of the file's order. The
        // place's label splits at the newline into name and details, while the address has no
        // details.
        assertEquals(2, recent.length);
        assertEquals("Graben 1", recent[0].name);
        assertNull(recent[0].details);
        assertEquals("Stephansdom", recent[1].name);
        assertEquals("Stephansplatz 3, 1010 Wien", recent[1].details);
        assertNull(ViaViennaApplication.readFavorites(app));
        assertFalse(Arrays.asList(app.fileList()).contains("favorites"));
    }
}
