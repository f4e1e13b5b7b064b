/*
 * Round-trips the save folder through a backup zip and checks the mailto intent that
 * AppUtils.sendMail starts. The backup test writes five files under four roots, zips them relative
 * to the save folder into a file Uri, deletes the roots, then unzips with a map from each
 * top-level folder name to its absolute path. The mail test parses the started intent's data the
 * way a mail app would, to prove reserved characters survive.
 */
package com.galratix.galratixLib.ColorNo33.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Test
    public void backupZipRestoresEveryFileInPlace() throws Exception {
        // getSaveDirectory builds on AppUtils.appContext, so it is set before the first call.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        String save = AppUtils.getSaveDirectory();
        // Keys are relative paths appended straight onto save, so save is expected to end with a
        // separator.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("comp/comp.txt", "a\nb\n".getBytes(StandardCharsets.UTF_8));
        files.put("fig/z_fig_castle__1.png", new byte[]{1, 2, 3});
        files.put("order/z_fig_castle__2.txt", "5,6".getBytes(StandardCharsets.UTF_8));
        files.put("user/mine_colBN33", new byte[]{7, 8});
        files.put("user/fig/mine.png", new byte[]{9, 10, 11});
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            FileUtils.writeByteArrayToFile(new File(save + f.getKey()), f.getValue());
        }
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        List<File> roots = Arrays.asList(new File(save + "comp"), new File(save + "fig"), new File(save + "order"), new File(save + "user"));
        // Entries are named relative to save, so "fig/z_fig_castle__1.png" goes into the zip under
        // that name.
        FileTransfer.zipFilesToUri(AppUtils.appContext, save, roots, Uri.fromFile(zip));

        // Removing the originals means every byte checked below can only have come from the zip.
        for (File root : roots) FileUtils.deleteDirectory(root);
        Map<String, String> replacements = new HashMap<>();
        // Each top folder name maps back to where it came from, e.g. "user" to save + "user".
        for (String key : new String[]{"comp", "fig", "order", "user"}) replacements.put(key, save + key);
        FileTransfer.unzipWithReplacements(AppUtils.appContext, Uri.fromFile(zip), replacements);

        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // The key is the failure message, so a mismatch names the file.
            assertArrayEquals(f.getKey(), f.getValue(), FileUtils.readFileToByteArray(new File(save + f.getKey())));
        }
        // The nested "user/fig/mine.png" must be restored under user and not land in the top-level
        // fig folder.
        assertFalse(new File(save + "fig/mine.png").exists());
    }

    @Test
    public void mailKeepsASubjectAndBodyWithAmpersandHashAndPercent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Subject and body carry &, # and %, each of which breaks a query string unless encoded.
        AppUtils.sendMail(activity, "developer@mail.example", "Tom & Jerry #2", "100% done?", null);
        // The mail app reads address?query from the encoded mailto: data, then decodes each field.
        String[] mail = shadowOf(activity).getNextStartedActivity().getData().getEncodedSchemeSpecificPart().split("\\?", 2);
        // Split on the first '?' only; getQueryParameter then decodes each field from the encoded
        // query.
        Uri fields = new Uri.Builder().encodedQuery(mail[1]).build();
        assertEquals("developer@mail.example", mail[0]);
        assertEquals("Tom & Jerry #2", fields.getQueryParameter("subject"));
        assertEquals("100% done?", fields.getQueryParameter("body"));
    }
}
