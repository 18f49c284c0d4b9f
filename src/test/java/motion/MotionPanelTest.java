/*
 * Checks MotionPanel's click mapping with a null frame. Eight points must give direction zones 0
 * to 7, clockwise from the top, and the centre must give -1. The lower points must give turn disc
 * 1 on the left, 2 on the right, and -1 elsewhere.
 */
package motion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MotionPanelTest {

    @Test
    void clicksMapToDirectionZonesAndTurnDiscs() {
        MotionPanel panel = new MotionPanel(null);
        int[][] zones = {{267, 85}, {360, 125}, {402, 217}, {365, 320}, {272, 355}, {175, 315}, {130, 222}, {167, 128}};
        for (int zone = 0; zone < zones.length; zone++) {
            assertEquals(zone, panel.directionConverter(zones[zone][0], zones[zone][1]));
        }
        assertEquals(-1, panel.directionConverter(267, 217));
        assertEquals(1, panel.rotationConverter(100, 450)[0]);
        assertEquals(2, panel.rotationConverter(430, 450)[0]);
        assertEquals(-1, panel.rotationConverter(267, 217)[0]);
    }
}
