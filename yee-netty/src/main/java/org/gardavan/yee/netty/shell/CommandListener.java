package org.gardavan.yee.netty.shell;

public interface CommandListener {
	/**
	 * 接收到远程在交互式shell工具内输入的命令
	 * 
	 * @param command
	 *            远程在交互式shell工具内输入的命令
	 *            
	 * @return 执行命令的结果
	 */
	String onCommand(String command);

}
