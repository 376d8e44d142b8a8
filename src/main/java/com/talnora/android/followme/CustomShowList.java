package com.talnora.android.followme;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ShellScreen;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Map;

/**
 * The show list of a shell whose data holds a shell screen named "CustomShowList": that screen's
 * content is the page template (blocks group, group.show and empty, as in TemplateShowList).
 */
public class CustomShowList extends TemplateShowList {

    public CustomShowList(PanesActivity activity, Map<String, String> parameters, ShellController shell) {
        super(activity, parameters, shell);
    }

    @Override
    protected String getTemplateHtml() {
        try {
            ShellScreen screen = CoreAppsDatabase.getInstance(activity).load(ShellScreen.class, "name=?", new String[]{"CustomShowList"});
            if (screen != null && screen.content != null) {
                return screen.content;
            }
        } catch (Exception e) {
            FMApplication.handleSilentException(e);
        }
        return super.getTemplateHtml();
    }
}
