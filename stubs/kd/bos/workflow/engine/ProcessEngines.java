// Stand-in for the host platform's registry of workflow engines: one default engine with its configuration.
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ProcessEngines {

    private static final ProcessEngine DEFAULT = new ProcessEngine(new ProcessEngineConfigurationImpl());

    public static ProcessEngine getDefaultProcessEngine() {
        return DEFAULT;
    }

    /** The engine: its configuration. */
    public static class ProcessEngine {

        private final ProcessEngineConfigurationImpl configuration;

        ProcessEngine(ProcessEngineConfigurationImpl configuration) {
            this.configuration = configuration;
        }

        public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
            return configuration;
        }
    }
}
