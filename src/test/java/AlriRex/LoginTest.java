package AlriRex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.GameConfig;

public class LoginTest {
    @Test
    public void registerThenLoginShowsServersThenHall() throws Exception {
        Online.start();
        Online.register("alice", "pw", "ally", 1);
        Phone.waitPhase(13);
        System.out.println("phase " + GameConfig.phase + " hint " + GameConfig.hint + " memo " + GameConfig.memo);
        Phone.press(-5);
        Phone.sleep(500);
        System.out.println("phase " + GameConfig.phase);
        Online.enterHall("alice", "pw");
        System.out.println("phase " + GameConfig.phase + " msg " + GameConfig.message + " nick " + GameConfig.defaultCell.key);
    }
}
