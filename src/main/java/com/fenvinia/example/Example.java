package com.fenvinia.example;

import com.fenvinia.lib.Connector;
import com.fenvinia.lib.RecieveData;
import com.fenvinia.lib.SendData;

/**
 * Lists the free ports, then sends each argument after the first to the port named by the first
 * and prints the line that comes back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Connector connector = new Connector(args[0]);
		for (String port : connector.portScan()) {
			System.out.println("port: " + port);
		}
		connector.connect();
		SendData send = new SendData(connector.getOut());
		RecieveData recieve = new RecieveData(connector.getIn());
		for (int i = 1; i < args.length; i++) {
			send.sendString(args[i]);
			System.out.println(args[i] + " -> " + recieve.submitTask());
		}
		recieve.closeThreadPool();
		connector.closeAll();
	}
}
