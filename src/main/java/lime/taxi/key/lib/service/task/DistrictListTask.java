/*
 * A Runnable that loads the district list through Session into a public field, which the
 * TaskManager owner reads once the task is handed back.
 */
package lime.taxi.key.lib.service.task;

import java.util.List;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.DistrictInfo;

/**
 * Loads the server's districts; districts stays null on failure.
 */
public class DistrictListTask implements Runnable {
    public List<DistrictInfo> districts;

    @Override
    public void run() {
        districts = Session.getInstance().loadDistricts();
    }
}
