/*
 * Looks up the request's command name in the agent's map and runs the matching RemoteCommand,
 * mapping the outcome to an HTTP status. A success gives 200, an exception gives 500 with the
 * formatted error, and an unknown name gives 404 with an error message. The error bodies use the
 * RemoteErrors markers that RemoteApiClient parses back into exceptions.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Map;

class HttpCommandHandler extends HttpHandlerBase {

    private final String agentName;
    private final Map commands;
    private final HttpAgentServer agent;

    HttpCommandHandler(HttpAgentServer agent, String agentName, Map commands) {
        this.agent = agent;
        this.agentName = agentName;
        this.commands = commands;
    }

    public void service(String path, HttpRequest request, HttpResponse response, int dispatch) throws IOException, RebelException {
        String command = request.getCommand();
        HttpAgentServer.getLogger(agent).trace("{} executing '{}'", agentName, command);
        RemoteCommand src = (RemoteCommand) commands.get(command);
        if (src != null) {
            try {
                src.handle(request, response);
                // A command that set its own content type keeps it; plain text is only the
                // default.
                if (response.getContentType() == null) {
                    response.setContentType("text/plain");
                }
                response.setStatus(200);
            } catch (Exception e) {
                // The exception goes last in the argument array, after the two placeholders, so
                // the logger can record it as the throwable.
                HttpAgentServer.getLogger(agent).trace("{} error while executing {}", new Object[] { agentName, command, e });
                response.setContentType("text/plain");
                response.getWriter().write(RemoteErrors.formatError(e));
                response.setStatus(500);
            }
        } else {
            response.setContentType("text/plain");
            response.getWriter().write(RemoteErrors.errorMessage(new StringBuffer().append("unrecognized command: ").append(command).toString()));
            response.setStatus(404);
        }
        ((ServerRequest) request).setHandled(true);
    }
}
