package AlriRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.game.GameConfig;
import app.net.Network;

/** The rankings (strip entry 3): the wealth and the level list, built from the stand-in's users. */
public class RankingTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /** A game between two seated players by raw requests: the loser reports its loss. */
    static void game(String winner, String loser) throws Exception {
        for (String s : new String[] { winner, loser })
            Online.post("wz_room", Online.pad(s) + "0504");
        Online.post("wz_table", Online.pad(winner) + "3005");
        Online.post("wz_table", Online.pad(loser) + "3105");
        for (String s : new String[] { winner, loser })
            Online.post("wz_table", Online.pad(s) + "07");
        Online.post("wz_ingame", Online.pad(loser) + "1060212345");
        Online.post("wz_ingame", Online.pad(winner) + "1060712345");
        for (String s : new String[] { winner, loser })
            Online.post("wz_table", Online.pad(s) + "06");
    }

    @Test
    public void wealthAndLevelListsShowOwnRankAndTopTenOverTwoPages() throws Exception {
        Online.start();
        String[] sid = new String[12];
        sid[0] = Online.player("alice", "ally", 3);
        for (int i = 1; i < 12; i++)
            sid[i] = Online.player("u" + i, "nick" + i, i);
        // Gold (score): nick1 130 (30), ally 120 (20), nick4 120 (30, its loss came first),
        // nick6 110 (10), nick7..nick11 100 (0), nick3 80, nick2 and nick5 70.
        game(sid[6], sid[4]);
        for (int i = 0; i < 3; i++) {
            game(sid[1], sid[2]);
            game(sid[4], sid[5]);
        }
        game(sid[0], sid[3]);
        game(sid[0], sid[3]);
        Online.enterHall("alice", "pw");
        Online.strip(3);
        Phone.waitPhase(15);
        HallScreen hall = (HallScreen) Phone.canvas.currentScreen;

        Phone.press(FIRE);
        Phone.waitPhase(16);
        assertEquals(2, GameConfig.wealthRank);
        assertArrayEquals(new String[] { "nick1", "ally", "nick4", "nick6", "nick7", "nick8", "nick9", "nick10", "nick11", "nick3" },
                GameConfig.session.wealthNames);
        assertEquals("[130, 120, 120, 110, 100, 100, 100, 100, 100, 80]", Arrays.toString(GameConfig.session.wealthGolds));
        assertEquals(1, GameConfig.session.wealthHeads[0]);
        // Five rows a page: down and up move between the two pages and wrap.
        Phone.press(DOWN);
        assertEquals(1, Phone.get(hall, "selectedIndex"));
        Phone.press(DOWN);
        assertEquals(0, Phone.get(hall, "selectedIndex"));
        Phone.press(UP);
        assertEquals(1, Phone.get(hall, "selectedIndex"));
        // The page keeps the session alive on its own.
        Phone.waitFor(() -> Network.getInstance(Phone.canvas).messageType == 25, 10000);

        // Back to the choice through the overlay's top entry, then the level list.
        Phone.press(-7);
        Phone.press(FIRE);
        Phone.waitPhase(15);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitPhase(17);
        assertEquals(3, GameConfig.levelRank);
        assertArrayEquals(new String[] { "nick1", "nick4", "ally", "nick6" }, Arrays.copyOf(GameConfig.session.levelNames, 4));
        assertEquals("[30, 30, 20, 10, 0]", Arrays.toString(Arrays.copyOf(GameConfig.session.levelScores, 5)));
        assertEquals(10, GameConfig.session.levelNames.length);
    }
}
