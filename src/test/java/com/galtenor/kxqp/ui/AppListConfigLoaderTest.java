package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.kxqp.bean.GaltenorAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListConfigLoaderTest {
    private AppListConfigLoader loader;
    private File config;
    private File jarDir;

    @Before
    public void setUp() throws Exception {
        // Without the reset, getInstance would return the previous test's loader, still bound to
        // that test's folders.
        resetLoader();
        Context context = RuntimeEnvironment.getApplication();
        loader = AppListConfigLoader.getInstance(context);
        config = new File(loader.getConfigPath());
        config.getParentFile().mkdirs();
        // The jar folder sits next to the config's folder, and a jar is named after its package,
        // as <glib>.jar.
        jarDir = new File(config.getParentFile().getParentFile(), "jar");
        jarDir.mkdirs();
    }

    @Test
    public void loadAppListKeepsEntriesWhoseJarExists() throws IOException {
        touch(new File(jarDir, "com.a.jar"));
        touch(new File(jarDir, "com.typed.jar"));
        // com.missing has no jar and is dropped. com.typed has gtype 2 and is kept only when type
        // 2 is asked for.
        write(config, "<apps>"
                + "<glist gid=\"1\" glib=\"com.a\" gname=\"A\"/>"
                + "<glist gid=\"2\" glib=\"com.missing\" gname=\"No jar\"/>"
                + "<glist gid=\"3\" glib=\"com.typed\" gname=\"Typed\" gtype=\"2\"/>"
                + "</apps>");

        assertEquals(List.of("com.a"), packages(loader.loadAppList()));
        // Entries without gtype are kept in both lists.
        assertEquals(List.of("com.a", "com.typed"), packages(loader.parseAppList(config.getPath(), 2)));
    }

    @Test
    public void gtypeOneEntriesOfOnePackageAreDedupedByGid() throws IOException {
        // Nothing is in the jar folder, so these gtype 1 entries are found through their savepath
        // files.
        File d1 = touch(new File(config.getParentFile().getParentFile().getParentFile().getParentFile(), "d1.jar"));
        File d2 = touch(new File(d1.getParentFile(), "d2.jar"));
        File d3 = touch(new File(d1.getParentFile(), "d3.jar"));
        // gid 5 is kept although it is neither first nor last, and as text "5" sorts after both
        // other gids.
        write(config, "<apps>"
                + "<glist gid=\"200000\" glib=\"com.d\" gtype=\"1\" savepath=\"" + d1 + "\"/>"
                + "<glist gid=\"5\" glib=\"com.d\" gtype=\"1\" savepath=\"" + d2 + "\"/>"
                + "<glist gid=\"300000\" glib=\"com.d\" gtype=\"1\" savepath=\"" + d3 + "\"/>"
                + "</apps>");

        ArrayList<GaltenorAppInfo> apps = loader.parseAppList(config.getPath());

        assertEquals(1, apps.size());
        assertEquals("5", apps.get(0).getGameId());
        assertEquals(d2.getPath(), apps.get(0).getPath());
    }

    @Test
    public void malformedXmlDeletesTheConfig() throws IOException {
        touch(new File(jarDir, "com.a.jar"));
        // The second glist is never closed; the entry parsed before it is still returned.
        write(config, "<apps><glist gid=\"1\" glib=\"com.a\"/><glist gid=\"2\" </apps>");

        assertEquals(List.of("com.a"), packages(loader.loadAppList()));
        assertFalse(config.exists());
    }

    /**
     * The loader is a singleton of the process, and Robolectric gives each test a new app and data folder.
     */
    static void resetLoader() throws Exception {
        // Relies on the private static field named instance, so renaming it breaks every test that
        // uses this.
        Field instance = AppListConfigLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static List<String> packages(List<GaltenorAppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (GaltenorAppInfo app : apps) {
            names.add(app.getAppPackageName());
        }
        return names;
    }

    private static File touch(File file) throws IOException {
        // createNewFile returns false for an existing file, so the exists check lets the same file
        // be touched twice.
        assertTrue(file.exists() || file.createNewFile());
        return file;
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
