/*
 * Gives every validate tool a -r/--credentials option whose value lists logins per URL in the form
 * url=name:pass, separated by commas.
 */
package com.ixretia.policy.tools;

import org.apache.commons.cli.Option;
import org.ixretia.policy.localization.L10n;

public abstract class ValidateToolBase extends CommandLineTool {

    protected ValidateToolBase(String name) {
        super(name);

        Option option = new Option("r", "credentials", true, new L10n("tool.credentials-for-urls").getString());
        option.setArgName("url=name:pass,...");
        options.addOption(option);

    }
}
