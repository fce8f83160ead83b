/*
 * Plain holder for logging settings: a level and two directory paths.
 */
package org.prineza.websocketServer.configs;

public class LogConfig {
    public String level;
    public String infoDir;
    public String errorDir;
}
