import gov.nih.ncgc.rnai.RnaiLogger;
import gov.nih.ncgc.rnai.apps.viewer.Config;
import gov.nih.ncgc.rnai.data.PlateId;
import gov.nih.ncgc.rnai.data.ProtocolInfo;

/**
 * Fetches a protocol's description from the protocol service through ProtocolInfo.fromURI and
 * prints it, or the log when the service refuses (arguments NAME [TOKEN]; without TOKEN no auth
 * token is set). Run with -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=...
 * (README), so that labserver.example is the stand-in on this machine.
 */
public class ProtocolInfoExample {
    public static void main(String[] args) throws Exception {
        Config.getInstance().setAuthToken(args.length > 1 ? args[1] : null);
        ProtocolInfo info = ProtocolInfo.fromURI(args[0]);
        if (info == null) {
            System.out.println("null " + RnaiLogger.getLog(null));
            return;
        }
        System.out.println(info.getName() + " | " + info.getProject() + " | " + info.getAssay() + " | " + info.getCellLine()
                           + " | atcc " + info.getAtcc() + " | followup " + info.isFollowup() + " | hcs " + info.isHcs()
                           + " | " + info.getFormat() + " | " + info.getNotes());
        for (PlateId plate : info.getPlates()) {
            System.out.println(plate.getBarcode() + " | " + plate.getRunset() + " | " + plate.getDescription() + " | "
                               + plate.getVendor() + " | " + plate.getVbarcode() + " | " + plate.getLoadOrder()
                               + " | exclude " + plate.isExclude());
        }
    }
}
