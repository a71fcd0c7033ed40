package org.gardavan.yee.selector;

/**
 * 服务器选择器
 * 
 * 
 */
public interface YeeServerSelector
{
    /**
     * 选择一个服务器
     */
    public Object select();
    
    /**
     * 取得已选择的服务器
     */
    public Object getSelected();

    /**
     * 获取重试间隔
     */
    public long getRetryInterval();

    /**
     * 重置
     */
    public void reset();
}
