/*
 * Checks that FileHelper.untarFile refuses an archive entry whose name leaves the target directory
 * through "..". The tar helper writes entries that each hold their own name as content. The test
 * unpacks the archive into an issue folder and expects an IOException. The entry listed before the
 * bad one must already be on disk, and nothing may appear in the sibling folder.
 */
package de.tordevo.rocket.model.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHelperUntarTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anEntryThatClimbsOutOfTheTargetIsRefused() throws Exception {
        File target = folder.newFolder("issues", "SP_2024_1");
        // The sibling folder's name starts with the target folder's name. A comparison of path
        // strings by prefix alone would therefore not tell them apart.
        File archive = tar(folder.newFile("evil.tar"), "content/toc/toc.json", "../SP_2024_10/escaped.txt");
        try {
            FileHelper.untarFile(archive.getPath(), target.getPath());
            fail("entry outside the target unpacked");
        } catch (IOException expected) {
        }
        // The good entry comes first in the archive, so it is unpacked before the bad one is
        // reached and stays in place after the refusal.
        assertTrue(new File(target, "content/toc/toc.json").isFile());
        assertFalse(new File(target.getParentFile(), "SP_2024_10/escaped.txt").exists());
    }

    private static File tar(File file, String... names) throws IOException {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                byte[] data = name.getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name, true);
                // The size must be set before putArchiveEntry. On closeArchiveEntry the stream
                // compares the bytes written against it.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return file;
    }
}
