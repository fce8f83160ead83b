/*
 * Plain settings object that Gson fills from the grpc2ssh JSON config file.
 */
package org.prineza.sshServer;

public class GrpcToSSHConfig {
  public int listenPort;
  public int sshPort;
  public String sshAddress;
  public String certFile;
  public String privateKeyFile;
}
