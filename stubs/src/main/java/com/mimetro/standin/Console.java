/*
 * Stand-in for the Paper server's console: started in a server folder, it loads plugins/*.jar,
 * then hands each line of standard input to the server until "stop" or the end of input.
 */
package com.mimetro.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {}

    public static void main(final String[] args) throws Exception {
        final StandInServer server = new StandInServer(Path.of("."), System.out::println);
        server.loadPluginJars();
        server.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                if (!line.isBlank()) {
                    server.handle(line);
                }
            } catch (final RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        server.stop();
    }
}
