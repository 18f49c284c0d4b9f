/*
 * Checks how Installer rewrites autoload.ini text, with its module list cut to a.so. updateIni
 * must put one #<ibot> block of /home/nao/ibot/modules paths right after the [user] header, and
 * deleteInIni must remove only that block.
 */
package installer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lorvevel.LorveVelMain;

class InstallerTest {

    static final String BLOCK = "#<ibot>\n/home/nao/ibot/modules/a.so\n#</ibot>\n";
    static Installer inst = new Installer(new LorveVelMain());

    static {
        // With a single module, BLOCK lists exactly one path.
        inst.modules = new String[]{"a.so"};
    }

    @Test
    void updateIniPutsTheBlockIntoTheUserSection() {
        assertEquals("[core]\n/core.so\n[user]\n" + BLOCK + "/user.so\n",
                inst.updateIni("[core]\n/core.so\n[user]\n/user.so\n"));
        // [user] が無ければ最後に作る。[user] が最後なら作らずに続ける。
        assertEquals("[core]\n/core.so\n[user]\n" + BLOCK, inst.updateIni("[core]\n/core.so\n"));
        assertEquals("[core]\n/core.so\n[user]\n" + BLOCK, inst.updateIni("[core]\n/core.so\n[user]\n"));
        // 古いブロックは置き換え、コメントは残し、CR+LF は LF にする。
        assertEquals("# ini\n[user]\n# user\n" + BLOCK + "/user.so\n",
                inst.updateIni("# ini\r\n[user]\r\n#<ibot>\r\n/old.so\r\n#</ibot>\r\n# user\r\n/user.so\r\n"));
    }

    @Test
    void deleteInIniRemovesOnlyTheBlock() {
        // Removing the block leaves one empty line where it stood.
        assertEquals("[user]\n\n/user.so\n", inst.deleteInIni("[user]\n" + BLOCK + "/user.so\n"));
        assertEquals("[user]\n/user.so\n", inst.deleteInIni("[user]\n/user.so\n"));
    }
}
