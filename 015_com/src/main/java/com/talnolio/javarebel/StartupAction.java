/*
 * Privileged startup step run from premain. It may add a class-load tracer, marks the transformer
 * registry as starting, and then either runs JavaAgent.init at once or, on the fast path when
 * shouldDeferInit agrees, leaves init for deferredInitHook.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reorder.ClassTransformerRegistry;
import com.talnolio.jrebelbase.util.AgentLifecycle;

import java.lang.instrument.Instrumentation;
import java.security.PrivilegedAction;
import java.util.IdentityHashMap;

class StartupAction implements PrivilegedAction<Object> {

    final Instrumentation instrumentation;

    final Logger2 logger;

    StartupAction(Instrumentation instr, Logger2 log) {
        this.instrumentation = instr;
        this.logger = log;
    }

    @Override
    public Object run() {
        String traceFilter = System.getProperty("rebel.trace_class_transform");

        // The tracer is installed only when rebel.trace_class_transform is set, and it is added
        // before init so it also sees classes loaded during startup.
        if (traceFilter != null) {
            instrumentation.addTransformer(new TraceTransformer(this, traceFilter), true);
        }

        ClassTransformerRegistry.markJRebelStarting();

        // warm up IdentityHashMap key set iteration
        if (JavaAgent.isFastPath()) {
            IdentityHashMap<?,?> ns = new IdentityHashMap<Object,Object>();

            ns.keySet().iterator();
        }

        if (JavaAgent.isFastPath() && JavaAgent.shouldDeferInit()) {
            // init is deferred
            logger.debug("Using deferred init");
        } else {
            // JMX agent start is allowed only on the branch that runs init immediately.
            AgentLifecycle.allowJmxAgentStart();
            JavaAgent.init();
        }

        return null;
    }

}
