/*
 * Opens the greenDAO database and upgrades its schema by running, on the same Database handle,
 * each migration from getMigrations whose version is newer than the stored one.
 */
package io.prover.swypeid.greendao;

import android.content.Context;

import io.prover.swypeid.greendao.model.DaoMaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        for (Migration migration : getMigrations()) {
            // Strictly newer only: with oldVersion 2, migrations for versions 3 and 4 run but the
            // one for 2 does not.
            if (oldVersion < migration.getVersion()) {
                migration.runMigration(db);
            }
        }
    }

    private List<Migration> getMigrations() {
        List<Migration> result = new ArrayList<>();
        // Ascending order lets a migration rely on the earlier ones having run.
        Collections.sort(result, (a, b) -> a.getVersion().compareTo(b.getVersion()));
        return result;
    }

    private interface Migration {
        Integer getVersion();

        void runMigration(Database db);
    }
}
