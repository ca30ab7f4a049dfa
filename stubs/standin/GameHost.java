// Stands in for the game that loads EvmeLin: creates the mod once, as Forge does, starts the
// world, and does what the game would for each line typed (see README).
package standin;

import com.mojang.authlib.GameProfile;

import dev.evmelin.EvmeLin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

public final class GameHost {
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    private static boolean loaded;
    private final Minecraft minecraft = Minecraft.getInstance();

    /** Loads EvmeLin on the first call, then signs in as name and, with a world, hosts it. */
    public GameHost(@Nullable Path world, String name) {
        synchronized (PRINTED) {
            if (!loaded) {
                loaded = true;
                PrintStream console = System.out;
                System.setOut(new PrintStream(new OutputStream() {
                    @Override public void write(int b) { console.write(b); synchronized (PRINTED) { PRINTED.write(b); } }
                    @Override public void write(byte[] b, int off, int len) { console.write(b, off, len); synchronized (PRINTED) { PRINTED.write(b, off, len); } }
                }, true, StandardCharsets.UTF_8));
                // Only the first GameHost in the process builds the mod, so later hosts share that
                // instance and the listeners it put on the static buses; a real game process loads
                // its own.
                new EvmeLin();
            }
        }
        minecraft.start(name);
        if (world != null) minecraft.loadWorld(world);
    }

    public static void main(String[] args) throws Exception {
        Path world = null;
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--world")) world = Path.of(args[i + 1]);
            if (args[i].equals("--name")) name = args[i + 1];
        }
        GameHost host = new GameHost(world, name);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread.ofPlatform().daemon().start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                in.lines().forEach(lines::add);
            } catch (Exception ignored) {
                // End of input.
            }
            lines.add("\0");
        });
        for (String line = lines.poll(); !"\0".equals(line); line = lines.poll()) {
            if (line == null) host.minecraft.runTasks(20);
            else host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Runs the waiting client tasks, then one line; returns what was printed meanwhile. */
    public String run(String line) {
        synchronized (PRINTED) {
            PRINTED.reset();
        }
        try {
            minecraft.runTasks(0);
            handle(line.strip());
        } catch (Exception exception) {
            System.out.println("[오류] " + exception);
            exception.printStackTrace();
        }
        synchronized (PRINTED) {
            return PRINTED.toString(StandardCharsets.UTF_8);
        }
    }

    /** Leaves the world: the server stops as the game stops it. */
    public void stop() {
        minecraft.leaveWorld();
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        IntegratedServer server = minecraft.getSingleplayerServer();
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "" -> { }
            case "show" -> show(screen);
            case "click" -> ((Button) widget(screen, words[1])).onPress();
            case "type" -> ((EditBox) widget(screen, words[1])).setValue(words.length > 2 ? words[2] : "");
            case "select" -> select(screen, Integer.parseInt(words[1]));
            case "esc" -> {
                if (screen != null) screen.onClose();
                else if (minecraft.player != null) minecraft.gui.setScreen(new PauseScreen());
            }
            case "wait" -> minecraft.runTasks(Long.parseLong(words[1]));
            case "join" -> server.getPlayerList().placeNewPlayer(
                    new GameProfile(UUIDUtil.createOfflinePlayerUUID(words[1]), words[1]), null);
            case "leave" -> server.getPlayerList().remove(player(server, words[1]));
            case "chat" -> server.chat(player(server, words[1]), words.length > 2 ? words[2] : "");
            case "as" -> server.runCommand(player(server, words[1]), words[2].substring(1));
            // These three only post the event and print whether it was cancelled; no block is
            // broken or placed and nothing is hit, as the game would do when the event goes
            // through.
            case "break" -> report(words[1], "블록 부수기", BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(player(server, words[1]))));
            case "place" -> report(words[1], "블록 놓기", BlockEvent.EntityPlaceEvent.BUS.post(new BlockEvent.EntityPlaceEvent(player(server, words[1]))));
            case "attack" -> report(words[1], "공격", AttackEntityEvent.BUS.post(new AttackEntityEvent(player(server, words[1]))));
            default -> {
                if (!line.startsWith("/")) System.out.println("[오류] 알 수 없는 입력: " + line);
                else if (minecraft.player == null) System.out.println("[오류] 서버에 접속해 있지 않습니다.");
                else minecraft.player.connection.sendCommand(line.substring(1));
            }
        }
    }

    private static ServerPlayer player(IntegratedServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + "은(는) 접속해 있지 않습니다.");
        return player;
    }

    private static void report(String name, String action, boolean cancelled) {
        System.out.println("[" + name + "] " + action + ": " + (cancelled ? "취소됨" : "허용됨"));
    }

    private static AbstractWidget widget(@Nullable Screen screen, String index) {
        if (screen == null) throw new IllegalStateException("열린 화면이 없습니다.");
        return screen.widgets().get(Integer.parseInt(index));
    }

    private static void select(@Nullable Screen screen, int row) {
        for (AbstractWidget widget : screen == null ? List.<AbstractWidget>of() : screen.widgets()) {
            if (widget instanceof ObjectSelectionList<?> list) {
                selectRow(list, row);
                return;
            }
        }
        throw new IllegalStateException("목록이 없습니다.");
    }

    private static <E extends ObjectSelectionList.Entry<E>> void selectRow(ObjectSelectionList<E> list, int row) {
        list.setSelected(list.children().get(row));
    }

    /**
     * Prints the screen: its title, the text it draws, then its widgets numbered; a list's rows
     * with what they draw and, in brackets, their narration, which holds the ping.
     */
    private static void show(@Nullable Screen screen) {
        if (screen == null) {
            System.out.println("== (화면 없음: 게임 중) ==");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0f);
        System.out.println("== " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ") ==");
        graphics.texts().forEach(text -> System.out.println("  " + text));
        for (int i = 0; i < screen.widgets().size(); i++) {
            AbstractWidget widget = screen.widgets().get(i);
            String shown = switch (widget) {
                case Button button -> "[버튼] " + button.getMessage().getString() + (button.active ? "" : " (비활성)");
                case EditBox box -> "[입력] " + box.getMessage().getString() + " = \"" + box.getValue() + "\"";
                case ObjectSelectionList<?> list -> "[목록] " + list.children().size() + "줄" + rows(list);
                default -> widget.getClass().getSimpleName();
            };
            System.out.println(i + ": " + shown);
        }
    }

    private static String rows(ObjectSelectionList<?> list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.children().size(); i++) {
            ObjectSelectionList.Entry<?> entry = list.children().get(i);
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            entry.extractContent(graphics, -1, -1, false, 0f);
            rows.append("\n   ").append(entry == list.getSelected() ? "* " : "  ").append(i).append(": ")
                    .append(String.join(" | ", graphics.texts())).append(" (").append(entry.getNarration().getString()).append(")");
        }
        return rows.toString();
    }
}
