package com.quademex.azs.promotions;

import com.quademex.azs.MainActivity;
import com.quademex.azs.R;
import com.quademex.azs.support.AppTest;
import com.quademex.azs.support.GatewayProcess;

import java.util.List;
import java.util.stream.Collectors;

/** Steps the promotions, push, company and sync tests share: sign-in by the form, tabs, the gateway's log. */
public abstract class AppSteps extends AppTest {

    /** Launches the app, opens the control panel and signs in through the login form. */
    protected static MainActivity signIn(String login) {
        final MainActivity main = openFromIntro(R.id.cpButtonLinearLayout);
        signIn(main, login, "Qwerty123");
        return main;
    }

    /** The lines of the gateway stand-in's request log that contain {@code text}. */
    protected static List<String> gatewayLog(String text) {
        return GatewayProcess.lines("gateway.log").stream().filter(line -> line.contains(text)).collect(Collectors.toList());
    }
}
