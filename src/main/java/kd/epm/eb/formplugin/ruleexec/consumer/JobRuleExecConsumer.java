/*
 * Wraps a RuleExecCommand as a Runnable, so that a thread pool can run it; running it calls the
 * command's doExecute.
 */
package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

/**
 * A queued rule case run: runs its command on a thread of the rule case pool.
 */
public class JobRuleExecConsumer implements Runnable {
    private final RuleExecCommand command;

    public JobRuleExecConsumer(RuleExecCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        command.doExecute();
    }
}
