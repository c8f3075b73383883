package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HandleServerTest {
    private Context context;
    private File appFile;
    private File hiddenFile;
    private File externalFile;

    @Before
    public void setUp() throws Exception {
        // Resets the loader so that its config path points into this test's data folder.
        AppListConfigLoaderTest.resetLoader();
        context = RuntimeEnvironment.getApplication();
        File dataDir = context.getFilesDir().getParentFile();
        appFile = create(new File(dataDir, "app_webview/state"));
        // A file in a dot-folder under the data folder must survive a remove-all.
        hiddenFile = create(new File(dataDir, ".platformcache/lbvmrt.jar"));
        // The external files folder is taken as the sibling of the external cache folder.
        externalFile = create(new File(context.getExternalCacheDir().getParentFile(), "files/log.txt"));
    }

    @Test
    public void removeAllClearsDataFoldersAndExternalFolder() {
        remove();

        assertFalse(appFile.exists());
        assertFalse(externalFile.exists());
        assertTrue(hiddenFile.exists());
    }

    @Test
    public void removeClearsNothingWhileAppListConfigExists() throws IOException {
        // The config file alone, even empty, stops the removal.
        create(new File(AppListConfigLoader.getInstance(context).getConfigPath()));

        remove();

        assertTrue(appFile.exists());
        assertTrue(externalFile.exists());
    }

    private void remove() {
        // The action is the package name plus ".action.remove", and the "all" extra asks for
        // everything.
        Intent intent = new Intent(context.getPackageName() + ".action.remove").putExtra("all", true);
        // handleIntent runs the service's work on the test thread, so the files can be checked
        // right after.
        Robolectric.buildIntentService(HandleServer.class, intent).create().handleIntent();
    }

    private static File create(File file) throws IOException {
        file.getParentFile().mkdirs();
        assertTrue(file.exists() || file.createNewFile());
        return file;
    }
}
