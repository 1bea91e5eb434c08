package com.quademex.azs.promotions;

import android.widget.EditText;

import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.IntroActivity;
import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.GatewayProcess;
import com.quademex.azs.support.Host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/** Steps the promotions, push, company and sync tests share: sign-in by the form, tabs, the gateway's log. */
public abstract class AppSteps extends AppTest {

    /** Launches the app, opens the control panel and signs in through the login form. */
    protected static MainActivity signIn(String login) {
        final IntroActivity intro = launch();
        intro.findViewById(R.id.cpButtonLinearLayout).performClick();
        final MainActivity main = follow(intro, MainActivity.class);
        ((EditText) main.findViewById(R.id.loginTextField)).setText(login);
        ((EditText) main.findViewById(R.id.passwordTextField)).setText("Qwerty123");
        main.findViewById(R.id.loginButton).performClick();
        Host.settle();
        return main;
    }

    /** Taps the main screen's tab button. */
    protected static void tab(MainActivity main, int tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
        Host.settle();
    }

    /**
     * The lines of the running gateway stand-in's request log that contain {@code text}; the log
     * lies in the --out folder of whichever test run started the shared gateway (else ours).
     */
    protected static List<String> gatewayLog(String text) {
        try {
            Path out = GatewayProcess.DIR.toPath();
            for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
                final List<String> args = List.of(p.info().arguments().orElse(new String[0]));
                if (args.contains("gateway.Gateway")) {
                    out = Paths.get("/proc/" + p.pid() + "/cwd").toRealPath().resolve(args.get(args.indexOf("--out") + 1));
                }
            }
            return Files.readAllLines(out.resolve("gateway.log"), StandardCharsets.UTF_8).stream()
                    .filter(line -> line.contains(text)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
