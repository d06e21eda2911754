// Stand-in for the host platform's schedule form plug-in: the host address of this machine.
package kd.bos.schedule.formplugin;

import java.net.InetAddress;

public class SavePlugin {
    public static String getHostIpAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
