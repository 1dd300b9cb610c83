package unnamed;

import com.weltatro.totp.MainActivity;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files that MainActivity takes for rescue backups. */
public final class RescueFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return MainActivity.isRescueBackupFile(file);
    }
}
