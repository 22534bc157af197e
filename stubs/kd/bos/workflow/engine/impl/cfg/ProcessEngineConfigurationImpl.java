// Stand-in for the host platform's workflow engine configuration; the engine runs commands in the caller's thread, so it has no executor.
package kd.bos.workflow.engine.impl.cfg;

public class ProcessEngineConfigurationImpl {

    public Object getCommandExecutor() {
        return null;
    }
}
