package com.galtenor.kxqp.app.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.galtenor.kxqp.app.LBApplication64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssistantProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The args travel as an ArrayList in a Serializable extra, and the answer comes back as the
     * first item of a Serializable list.
     */
    private Object assistantCall(int cmd, Object... args) {
        Bundle extras = new Bundle();
        extras.putInt("extra.assistantcall.cmd", cmd);
        extras.putSerializable("extra.assistantcall.args", new ArrayList<>(List.of(args)));
        Bundle result = app.getContentResolver().call(
                Uri.parse("content://com.xyn.wskai.b32.assistant"), "assistant_call", null, extras);
        return ((ArrayList<?>) result.getSerializable("extra.assistantcall.result")).get(0);
    }

    @Test
    public void probeInstallAndForwardedCommands() throws Exception {
        // The probe command answers true before any runtime jar is installed.
        assertEquals(true, assistantCall(1879048192));

        byte[] jar = "vm runtime jar".getBytes(StandardCharsets.UTF_8);
        File source = new File(app.getCacheDir(), "lbvmrt.jar");
        Files.write(source.toPath(), jar);
        // The jar is handed over as a read-only descriptor; the install command copies its bytes
        // to getVmJarPath.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        assertEquals(true, assistantCall(1879048194, fd));
        assertArrayEquals(jar, Files.readAllBytes(new File(LBApplication64.getVmJarPath(app)).toPath()));

        // Command 7 is forwarded, and the reply carries both the command and its arguments back.
        assertEquals("cmd 7 [a, 2]", assistantCall(7, "a", 2));
    }
}
