/*
 * Runs MimeTroPlugin end to end inside a StandInServer rooted at a temporary folder. Each test
 * writes JSON specs into plugins/MimeTro/specs with spec, boots the server with start, then feeds
 * console lines through run and compares the printed lines, which all arrive in the shared list
 * out. start must come before run, since run uses the server that start creates. run returns only
 * the lines added since it was called, so each assertion sees just its own commands' output.
 * Expected counts always include the bundled /specs/welcome.json, whose join rule prints WELCOME.
 */
package com.mimetro.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetro.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the runtime: MimeTroPlugin is loaded through its plugin.yml by the stand-in
 * server, with specs written into its data folder, and driven by console lines.
 */
class MimeTroJobsTest {

    /**
     * The line the bundled welcome spec is expected to print when a player named Alice joins, with
     * the & colour code kept as written.
     */
    private static final String WELCOME = "[Alice] message: &aWelcome to the server, Alice!";

    /**
     * JUnit gives each test method a fresh folder, so specs written by one test are never seen by
     * another.
     */
    @TempDir
    Path dir;

    /**
     * The synchronized wrapper makes each append, and the size and subList reads in run, hold one
     * lock.
     */
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by start and null until then, so run and server.stop need start to have been called
     * first.
     */
    private StandInServer server;

    /** Writes a spec; single quotes stand for double ones. */
    private void spec(final String file, final String json) throws IOException {
        // The test expects the plugin's data folder at plugins/MimeTro under the server root, and
        // creates the specs folder on first use.
        final Path specs = dir.resolve("plugins/MimeTro/specs");
        Files.createDirectories(specs);
        // Every single quote becomes a double quote, so spec text in these tests can never contain
        // a literal single quote.
        Files.writeString(specs.resolve(file), json.replace('\'', '"'));
    }

    private List<String> start() throws IOException {
        // out::add routes every line the server prints into out.
        server = new StandInServer(dir, out::add);
        server.load(getClass().getClassLoader());
        server.start();
        // The copy holds everything printed while loading and enabling, which is the summary line
        // and any rejection messages.
        return List.copyOf(out);
    }

    /** Runs console lines and returns what they printed. */
    private List<String> run(final String... lines) throws InterruptedException {
        // Taking the size first means the returned list covers only the output of these lines.
        final int from = out.size();
        for (final String line : lines) {
            server.handle(line);
        }
        // subList is a view of out, so it is copied to keep later output from changing the list a
        // test holds.
        return List.copyOf(out.subList(from, out.size()));
    }

    /** The messages of the plug-in's info log. */
    private static List<String> logs(final List<String> lines) {
        // Keeps only the plugin's INFO lines with the prefix removed, so WARNING and SEVERE lines
        // and player messages drop out.
        return lines.stream().filter(l -> l.startsWith("[MimeTro] INFO: "))
            .map(l -> l.substring("[MimeTro] INFO: ".length())).toList();
    }

    @Test
    void enableLoadsBundledThenFolderSpecsAndRegistersListenerAndCommands() throws Exception {
        // b.json has no name, so the listing is expected to show it by its file name.
        spec("b.json", "{'specVersion':1,'rules':[{'trigger':{'type':'command','params':{'name':'hello'}},"
            + "'actions':[{'type':'player.send_message','params':{'message':'hi {player}'}}]}]}");
        // With the bundled spec, a.json and b.json make the three plugins of the summary; an empty
        // actions list is accepted.
        spec("a.json", "{'specVersion':1,'name':'A','rules':[{'trigger':{'type':'player.quit'},'actions':[]}]}");
        // start printing only this summary means no spec was rejected.
        assertEquals(List.of("[MimeTro] INFO: 3 plugins, 3 active rules."), start());
        assertEquals(List.of(WELCOME, "[Alice] message: hi Alice"), run("join Alice", "cmd Alice hello"));
        // The bundled spec comes first with its jar resource path as source, then the folder specs
        // in file name order.
        assertEquals(List.of("[console] message: &6Welcome&7 (1 rule, from /specs/welcome.json)",
            "[console] message: &6A&7 (1 rule, from a.json)",
            "[console] message: &6b.json&7 (1 rule, from b.json)"), run("cmd console mimetro list"));
    }

    @Test
    void badSpecsAreEachRejectedWithSourceAndPathWhileOthersLoad() throws Exception {
        final String join = "'trigger':{'type':'player.join'}";
        // Version 2 against a version 1 runtime fails the version check before rules are read.
        spec("a.json", "{'specVersion':2,'rules':[]}");
        // Truncated JSON fails as a syntax error and is reported as not a valid JSON object.
        spec("b.json", "{'specVersion':1,");
        spec("c.json", "{'specVersion':1}");
        spec("d.json", "{'specVersion':1,'rules':[{" + join + "}]}");
        // The second action, {}, has no type, so the path ends in actions[1].
        spec("e.json", "{'specVersion':1,'rules':[{" + join + ",'actions':[{'type':'log'},{}]}]}");
        spec("f.json", "{'specVersion':1,'rules':[{" + join + ",'actions':[{'type':'fly'}]}]}");
        // A player condition under a schedule.repeat trigger fails the trigger's context check.
        spec("g.json", "{'specVersion':1,'rules':[{'trigger':{'type':'schedule.repeat'},"
            + "'conditions':[{'type':'player.is_op'}],'actions':[]}]}");
        // cancel_event requires a cancellable trigger, and player.join is expected not to be one.
        spec("h.json", "{'specVersion':1,'rules':[{" + join + ",'actions':[{'type':'cancel_event'}]}]}");
        // i.json is valid and loads, but its rule is disabled, so it is not counted as active and
        // never runs.
        spec("i.json", "{'specVersion':1,'rules':[{'enabled':false," + join
            + ",'actions':[{'type':'log','params':{'message':'disabled ran'}}]}]}");
        // A rule that is the number 5 makes getAsJsonObject throw, which reaches the general
        // RuntimeException branch and gives the not a valid spec wording.
        spec("j.json", "{'specVersion':1,'rules':[5]}");
        // Nine of the ten files are rejected; i.json and the bundled spec are the two plugins, and
        // only the bundled rule is active. The summary comes first, then one SEVERE line per
        // rejected file in file name order.
        assertEquals(List.of("[MimeTro] INFO: 2 plugins, 1 active rule, 9 rejected.",
            "[MimeTro] SEVERE: a.json: written for grammar version 2, but this runtime reads version 1."
                + " Update the MimeTro runtime on this server.",
            "[MimeTro] SEVERE: b.json: not a valid JSON object.",
            "[MimeTro] SEVERE: c.json: no \"rules\" list.",
            "[MimeTro] SEVERE: d.json rules[0]: no \"actions\" list.",
            "[MimeTro] SEVERE: e.json rules[0].actions[1]: missing \"type\" field.",
            "[MimeTro] SEVERE: f.json rules[0].actions[0]: \"fly\" does not exist in grammar version 1.",
            "[MimeTro] SEVERE: g.json rules[0].conditions[0]: \"player.is_op\" needs a player,"
                + " and \"schedule.repeat\" names none.",
            "[MimeTro] SEVERE: h.json rules[0].actions[0]: \"player.join\" cannot be cancelled.",
            "[MimeTro] SEVERE: j.json: not a valid spec (Not a JSON Object: 5)."), start());
        // Only the welcome line appears, confirming the disabled rule in i.json does not run.
        assertEquals(List.of(WELCOME), run("join Alice"));
    }

    @Test
    void eventTriggersFireTheirRulesWithTheirVariables() throws Exception {
        final StringBuilder rules = new StringBuilder();
        // Each pair is a trigger type and a message naming that trigger's own variables; every
        // rule also logs {player} and {world}.
        for (final String[] t : new String[][] {{"player.join", "join"}, {"player.quit", "quit"},
                {"player.chat", "chat {message}"}, {"player.death", "death [{killer}]"},
                {"player.respawn", "respawn"}, {"block.break", "break {block} {x} {y} {z}"},
                {"block.place", "place {block} {x} {y} {z}"}}) {
            // A comma goes before every rule but the first, so the pieces form a valid JSON array.
            rules.append(rules.isEmpty() ? "" : ",").append("{'trigger':{'type':'").append(t[0])
                .append("'},'actions':[{'type':'log','params':{'message':'").append(t[1])
                .append(" {player} {world}'}}]}");
        }
        spec("events.json", "{'specVersion':1,'rules':[" + rules + "]}");
        start();
        // The set line moves Alice to world_nether, so her later lines name that world while Bob's
        // name world. A death with no killer gives death [], and block names typed in lower case
        // are expected in upper case.
        assertEquals(List.of("join Alice world", "join Bob world", "chat hi there Alice world_nether",
            "death [Bob] Alice world_nether", "death [] Bob world", "respawn Alice world",
            "break STONE 1 2 3 Bob world", "place TORCH 4 5 6 Bob world", "quit Bob world"),
            logs(run("join Alice", "join Bob", "set Alice at world_nether 0 0 0", "chat Alice hi there",
                "death Alice Bob", "death Bob", "respawn Alice", "break Bob stone 1 2 3",
                "place Bob torch 4 5 6", "quit Bob")));
    }

    @Test
    void conditionsMatchAllAnyAndNotAndStopOnlyTheirRuleOnBadValues() throws Exception {
        // Each entry is a rule name and its condition list; a third element switches that rule to
        // match any.
        final String[][] conditions = {
            {"perm", "{'type':'player.has_permission','params':{'permission':'x.y'}}"},
            {"op", "{'type':'player.is_op'}"},
            {"first", "{'type':'player.first_time'}"},
            {"nether", "{'type':'player.in_world','params':{'world':'WORLD_NETHER'}}"},
            {"hurt", "{'type':'player.health_below','params':{'value':10}}"},
            {"high", "{'type':'player.position','params':{'axis':'y','operator':'>=','value':64}}"},
            {"hold", "{'type':'player.holding','params':{'material':'diamond'}}"},
            {"contains", "{'type':'text.contains','params':{'text':'{args}','search':'AB','ignoreCase':true}}"},
            {"equals", "{'type':'text.equals','params':{'text':'{args}','value':'xaby'}}"},
            {"number", "{'type':'number.compare','params':{'left':'{args}','operator':'>','right':' 5 '}}"},
            {"never", "{'type':'chance','params':{'percent':0}}"},
            {"always", "{'type':'chance','params':{'percent':100}}"},
            {"any", "{'type':'player.is_op'},{'type':'player.first_time'}", "any"},
            {"not", "{'type':'player.first_time','not':true}"},
            {"both", "{'type':'player.is_op'},{'type':'player.first_time'}"},
            {"axis", "{'type':'player.position','params':{'axis':'w','operator':'>','value':1}}"},
            {"operator", "{'type':'player.position','params':{'axis':'x','operator':'=>','value':1}}"},
            {"item", "{'type':'player.holding','params':{'material':'water'}}"}};
        final StringBuilder rules = new StringBuilder();
        for (final String[] c : conditions) {
            rules.append(rules.isEmpty() ? "" : ",").append("{'name':'").append(c[0])
                .append("','trigger':{'type':'command','params':{'name':'c'}},'conditions':[").append(c[1])
                .append("],").append(c.length > 2 ? "'match':'any'," : "")
                .append("'actions':[{'type':'log','params':{'message':'").append(c[0]).append("'}}]}");
        }
        spec("conditions.json", "{'specVersion':1,'rules':[" + rules + "]}");
        start();
        // First pass: Alice is new, at health 5, holding a diamond, and runs /c with the argument
        // xaby.
        final List<String> first = run("join Alice", "set Alice health 5", "set Alice hand diamond",
            "cmd Alice c xaby");
        // contains matches xaby against AB only because ignoreCase is set. never, at 0 percent,
        // does not fire. any passes through first_time alone, while both and not fail, because
        // Alice is new but not op.
        assertEquals(List.of("first", "hurt", "high", "hold", "contains", "equals", "always", "any"), logs(first));
        // The axis, operator and item rules reject their parameter values on every run, so the
        // same warnings are expected in both passes.
        final List<String> warnings = List.of("[MimeTro] WARNING: Rule \"axis\" stopped at condition: Unknown coordinate: w",
            "[MimeTro] WARNING: Rule \"operator\" stopped at condition: Unknown comparison: =>",
            "[MimeTro] WARNING: Rule \"item\" stopped at condition: Unknown item: water");
        // number stops at its condition because {args} renders as xaby, which is not a number.
        assertTrue(first.contains("[MimeTro] WARNING: Rule \"number\" stopped at condition: \"xaby\" is not a number."));
        assertTrue(first.containsAll(warnings));
        // Second pass: rejoining makes Alice no longer first-time, she becomes op, moves to
        // world_nether at y 10, and passes 7 as the argument.
        final List<String> second = run("quit Alice", "join Alice", "set Alice op true",
            "set Alice at world_nether 0 10 0", "cmd Alice c 7");
        // number now passes because 7 is greater than the right side written as ' 5 '. high fails
        // at y 10, and not passes because Alice is no longer first-time.
        assertEquals(List.of("perm", "op", "nether", "number", "always", "any", "not"), logs(second));
        assertTrue(second.containsAll(warnings));
    }

    @Test
    void actionsActOnThePlayerAndServerAndStopTheirRuleOnBadValues() throws Exception {
        spec("actions.json", """
            {'specVersion':1,'rules':[
             {'trigger':{'type':'player.join'},'actions':[
              {'type':'player.send_message','params':{'message':'&aHi {player}'}},
              {'type':'player.send_actionbar','params':{'message':'bar'}},
              {'type':'player.send_title','params':{'title':'&6T','subtitle':'{world}','stay':2}},
              {'type':'player.play_sound','params':{'sound':'minecraft:Block.Note_Block.Pling','pitch':2}},
              {'type':'player.give_item','params':{'material':'diamond','amount':2310}},
              {'type':'player.give_effect','params':{'effect':'SPEED','amplifier':1}},
              {'type':'player.heal'},
              {'type':'player.teleport','params':{'world':'','x':1,'y':2,'z':3}},
              {'type':'log','params':{'message':'careful','level':'warn'}},
              {'type':'delay','params':{'seconds':1}},
              {'type':'broadcast','params':{'message':'later'}},
              {'type':'server.run_command','params':{'command':'mimetro reload'}},
              {'type':'player.kick','params':{'reason':'&cbye'}}]},
             {'name':'water','trigger':{'type':'player.join'},'actions':[
              {'type':'player.give_item','params':{'material':'water'}},{'type':'log','params':{'message':'no'}}]},
             {'name':'far','trigger':{'type':'player.join'},'actions':[
              {'type':'player.teleport','params':{'world':'nowhere'}},{'type':'log','params':{'message':'no'}}]},
             {'trigger':{'type':'player.chat'},'actions':[{'type':'cancel_event'}]},
             {'trigger':{'type':'block.place'},'actions':[{'type':'cancel_event'}]}]}""");
        start();
        // One join runs the three join rules in spec order. The amount 2310 is expected to split
        // into 2304 in the inventory and 6 dropped at the player's feet. stay 2 shows as 2000 ms
        // in the title times. The teleport with an empty world stays in world. The water and far
        // rules stop at their failing action, so their log no never appears.
        assertEquals(List.of(WELCOME, "[Alice] message: &aHi Alice", "[Alice] actionbar: bar",
            "[Alice] title: &6T / world (500/2000/1000 ms)",
            "[Alice] sound: block.note_block.pling volume 1.0 pitch 2.0",
            "[Alice] item: DIAMOND x2304", "[world] dropped: DIAMOND x6 at world 0.0 64.0 0.0",
            "[Alice] effect: speed for 200 ticks, amplifier 1",
            "[Alice] health: 20.0", "[Alice] food: 20", "[Alice] saturation: 20.0",
            "[Alice] teleport: world 1.0 2.0 3.0", "[MimeTro] WARNING: careful",
            "[MimeTro] WARNING: Rule \"water\" stopped at action \"player.give_item\": Unknown item: water",
            "[MimeTro] WARNING: Rule \"far\" stopped at action \"player.teleport\": Unknown world: nowhere"),
            run("join Alice"));
        // Nothing is printed during these ticks because the delay action still holds back the rest
        // of the first rule.
        assertEquals(List.of(), run("tick 18"));
        // The next tick runs the rest. The broadcast reaches Alice and the console, and the reload
        // run as a command counts the bundled spec plus this file, with 1 + 5 = 6 active rules.
        // The kick comes last.
        assertEquals(List.of("[Alice] message: later", "[console] message: later",
            "[console] message: &a2 plugins, 6 active rules.", "[Alice] kicked: &cbye"), run("tick"));
        // The cancelled chat prints nothing, and the world reports the cancelled block place.
        assertEquals(List.of("[world] place cancelled: Alice STONE at 1 2 3"),
            run("chat Alice hello", "place Alice stone 1 2 3"));
    }

    @Test
    void specCommandsRunForPlayersWithArgsAndPermission() throws Exception {
        // The command is declared as Warp, yet the player invokes it as warp.
        spec("commands.json", "{'specVersion':1,'rules':["
            + "{'trigger':{'type':'command','params':{'name':'Warp','permission':'warp.use'}},"
            + "'actions':[{'type':'player.send_message','params':{'message':'warp [{args}]'}}]},"
            + "{'trigger':{'type':'command','params':{'name':'free'}},"
            + "'actions':[{'type':'player.send_message','params':{'message':'free [{args}]'}}]}]}");
        start();
        // The console is refused /free with a hint to use it in game. Alice gets empty args for a
        // bare /free, is refused /warp until she holds warp.use, and then gets the words after
        // warp as args. WELCOME and Bob's lines are filtered out.
        assertEquals(List.of("[console] message: &c/free comes from a MimeTro plugin and only works for a"
                + " player. Join the server in Minecraft and type /free in the chat.",
            "[Alice] message: free []", "[Alice] message: You do not have permission to use /warp.",
            "[Alice] message: warp [to the end]"),
            run("cmd console free", "join Bob", "join Alice", "cmd Alice free", "cmd Alice warp x",
                "set Alice permission warp.use", "cmd Alice warp to the end").stream()
                .filter(l -> !l.equals(WELCOME) && !l.startsWith("[Bob]")).toList());
    }

    @Test
    void reloadRereadsSpecsAndNamesCommandsThatNeedARestart() throws Exception {
        spec("old.json", "{'specVersion':1,'rules':[{'trigger':{'type':'command','params':{'name':'old'}},'actions':[]}]}");
        start();
        spec("new.json", "{'specVersion':1,'rules':[{'trigger':{'type':'command','params':{'name':'home'}},'actions':[]},"
            + "{'trigger':{'type':'player.quit'},'actions':[{'type':'log','params':{'message':'bye'}}]}]}");
        // A JSON array is not an object, so bad.json is rejected at the first check.
        spec("bad.json", "[]");
        // Three plugins are bundled, new and old, with 1 + 2 + 1 = 4 active rules. /home did not
        // exist at start, so it is named as needing a restart.
        assertEquals(List.of("[console] message: &a3 plugins, 4 active rules, 1 rejected.",
            "[console] message: &cbad.json: not a valid JSON object.",
            "[console] message: &eNew command: /home. It will only exist after the next server restart."),
            run("cmd console mimetro reload"));
        // Rewriting bad.json into a valid spec adds a fifth rule and a second new command.
        spec("bad.json", "{'specVersion':1,'rules':[{'trigger':{'type':'command','params':{'name':'spawn'}},'actions':[]}]}");
        // The subcommand is accepted in capitals as RELOAD.
        assertEquals(List.of("[console] message: &a4 plugins, 5 active rules.",
            "[console] message: &eNew commands: /home, /spawn. They will only exist after the next server restart."),
            run("cmd console mimetro RELOAD"));
        // Only the quit rule from new.json logs, so the reloaded rules are live.
        assertEquals(List.of("bye"), logs(run("join Alice", "quit Alice")));
    }

    @Test
    void listShowsEachSpecWithItsRulesAndSourceBundledFirst() throws Exception {
        // The disabled rule still counts in the listing's rule count of 2.
        spec("a.json", "{'specVersion':1,'name':'Zed','rules':[{'enabled':false,'trigger':{'type':'player.join'},"
            + "'actions':[]},{'trigger':{'type':'player.quit'},'actions':[]}]}");
        start();
        assertEquals(List.of("[console] message: &6Welcome&7 (1 rule, from /specs/welcome.json)",
            "[console] message: &6Zed&7 (2 rules, from a.json)"), run("cmd console mimetro list"));
    }

    @Test
    void adminCommandPrintsUsageCompletesAndNeedsItsPermission() throws Exception {
        start();
        final List<String> usage = List.of(
            "[console] message: &6/mimetro reload&7: re-reads the plugin specs on this server",
            "[console] message: &6/mimetro list&7: shows what is loaded");
        // No argument and help both print the same usage.
        assertEquals(usage, run("cmd console mimetro"));
        assertEquals(usage, run("cmd console mimetro help"));
        assertEquals(List.of("[console] tab: reload, list"), run("tab console mimetro re"));
        // Without mimetro.admin, both the command and tab completion are refused with the same
        // message.
        assertEquals(List.of(WELCOME, "[Alice] message: You do not have permission to use /mimetro.",
                "[Alice] message: You do not have permission to use /mimetro."),
            run("join Alice", "cmd Alice mimetro list", "tab Alice mimetro"));
        // Once the permission is granted, the listing goes to Alice herself.
        assertEquals(List.of("[Alice] message: &6Welcome&7 (1 rule, from /specs/welcome.json)"),
            run("set Alice permission mimetro.admin", "cmd Alice mimetro list"));
    }

    @Test
    void repeatingSchedulesRunWithoutAPlayerRestartOnReloadAndStopOnDisable() throws Exception {
        // {player} stays unrendered because a scheduled run has no player; the first run is
        // expected on the twentieth tick after start.
        spec("timer.json", "{'specVersion':1,'rules':[{'trigger':{'type':'schedule.repeat','params':{'seconds':0}},"
            + "'actions':[{'type':'log','params':{'message':'tick [{player}]'}}]}]}");
        start();
        assertEquals(List.of(), logs(run("tick 19")));
        assertEquals(List.of("tick [{player}]"), logs(run("tick")));
        // Two reloads must leave a single schedule: the later assertion expects exactly one log
        // line where a doubled schedule would give two.
        run("tick 10", "cmd console mimetro reload", "cmd console mimetro reload");
        assertEquals(List.of(), logs(run("tick 18")));
        assertEquals(List.of("tick [{player}]"), logs(run("tick", "tick 19")));
        // After stop, 40 ticks bring no log, so disabling is expected to end the schedule.
        server.stop();
        assertEquals(List.of(), logs(run("tick 40")));
    }
}
