/*
 * Robolectric tests of the x_base utilities: file copy, sizing a view from a drawable, SHA-1 hex
 * digests, and BaseDao's shared-preferences storage read back through a second instance.
 */
package eu.braralix.simplytaxi.x_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import eu.braralix.simplytaxi.R;

/** BaseUtils, AeSimpleSHA1 and BaseDao. */
@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void copyFileReplacesTheTargetAndFailsOnAMissingSource() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The 3000-byte source is shorter than the 5000-byte target, so a byte-for-byte match
        // proves the old target was replaced and has no tail left over.
        byte[] content = "0123456789".repeat(300).getBytes();
        File src = new File(dir, "src.bin");
        File dst = new File(dir, "dst.bin");
        Files.write(src.toPath(), content);
        Files.write(dst.toPath(), new byte[5000]);
        assertTrue(BaseUtils.copyFile(src, dst));
        assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
        // A missing source returns false rather than throwing.
        assertFalse(BaseUtils.copyFile(new File(dir, "none"), dst));
    }

    @Test
    public void viewTakesTheFlaggedSidesOfTheDrawable() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(10, 20));
        // Only the width flag is set, so the 48x48 drawable changes the width while the height
        // stays 20.
        Pair<Integer, Integer> dims = BaseUtils.setViewDimensFromDrawableRes(view, R.drawable.app_icon, true, false);
        assertEquals(new Pair<>(48, 48), dims);
        assertEquals("48x20", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
    }

    @Test
    public void sha1IsLowerCaseHex() throws Exception {
        // The well-known SHA-1 digest of "abc", given in lower-case hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AeSimpleSHA1.SHA1("abc"));
    }

    static class Settings extends BaseDao {
        Settings(Context context) {
            super(context);
        }
    }

    @Test
    public void daoKeepsIntBooleanAndStringAndNullRemoves() {
        Settings dao = new Settings(RuntimeEnvironment.getApplication());
        dao.write(BaseDao.StorageMethod.SharedPreferences, 12, "count");
        dao.write(BaseDao.StorageMethod.SharedPreferences, true, "rated");
        dao.write(BaseDao.StorageMethod.SharedPreferences, "Ann", "name");
        // A second instance reads what the first wrote, so values live in shared preferences and
        // not in the instance.
        Settings again = new Settings(RuntimeEnvironment.getApplication());
        assertEquals(12, (int) again.read(BaseDao.StorageMethod.SharedPreferences, 0, "count"));
        assertTrue(again.read(BaseDao.StorageMethod.SharedPreferences, false, "rated"));
        assertEquals("Ann", again.read(BaseDao.StorageMethod.SharedPreferences, "none", "name"));
        // Writing null removes the key, so reads fall back to the default, or null when none is
        // given.
        dao.write(BaseDao.StorageMethod.SharedPreferences, null, "name");
        assertEquals("none", again.read(BaseDao.StorageMethod.SharedPreferences, "none", "name"));
        assertEquals(null, again.read(BaseDao.StorageMethod.SharedPreferences, "name"));
    }
}
