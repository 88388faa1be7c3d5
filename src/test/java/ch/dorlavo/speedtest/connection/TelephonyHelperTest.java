/*
 * Builds a TelephonyHelper directly on the app's TelephonyManager, with an HSPA data network, a
 * GSM cell location and one registered WCDMA cell, and checks how handleOnCellInfoChanged maps
 * them. The returned info describes the serving connection as HSPA. The cell entry in
 * getAllCellInfo is typed by its own kind, UMTS and 3G.
 */
package ch.dorlavo.speedtest.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;

@RunWith(RobolectricTestRunner.class)
public class TelephonyHelperTest {
  @Test
  public void wcdmaCellIsUmtsWithItsAreaAndCellIds() {
    Context context = RuntimeEnvironment.getApplication();
    // Location and phone-state permissions are granted before the helper reads any cell data.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephonyManager).setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
    GsmCellLocation location = new GsmCellLocation();
    location.setLacAndCid(1234, 98765);
    shadowOf(telephonyManager).setCellLocation(location);
    CellInfo cell = CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
        .setLac(1234).setCid(98765).setPsc(7).setMcc("228").setMnc("01").build()).build();

    // The change handler overrides nothing; every check reads the returned MobileConnectionInfo.
    MobileConnectionInfo info = new TelephonyHelper(context, telephonyManager, null, 1, new TelephonyChangeHandler() {})
        .handleOnCellInfoChanged(Collections.singletonList(cell), false);

    assertEquals(MobileNetworkConnection.HSPA, info.getConnectionTechnology());
    // 228011234000098765 is MCC 228, MNC 01, LAC 1234 and the cell id padded to nine digits,
    // 000098765.
    assertEquals("228011234000098765", info.getCellIdentity().get("cgi")); // HSPA: 28-bit cell ids
    MobileConnectionInfo cellInfo = info.getAllCellInfo().get(0);
    assertEquals(MobileNetworkConnection.UMTS, cellInfo.getConnectionTechnology());
    assertEquals(SimpleMobileNetworkConnection.TYPE_3G, cellInfo.getConnectionType());
    // The cell's own ids are not padded: lai is 228 + 01 + 1234, and cgi appends 98765 as it is.
    assertEquals("228011234", cellInfo.getCellIdentity().get("lai"));
    assertEquals("22801123498765", cellInfo.getCellIdentity().get("cgi"));
    // The GsmCellLocation set on the shadow comes back typed "GSM", with the same unpadded cgi as
    // the cell.
    assertEquals("GSM", info.getCellLocation().get("type"));
    assertEquals("22801123498765", info.getCellLocation().get("cgi"));
  }
}
