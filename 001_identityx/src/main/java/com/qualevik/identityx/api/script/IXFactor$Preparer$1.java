package com.qualevik.identityx.api.script;

final class IXFactor$Preparer$1 implements Runnable {
    private IXFactor.Preparer val$holder;

    IXFactor$Preparer$1(IXFactor.Preparer preparer) {
        this.val$holder = preparer;
    }

    /**
     * Match data is fetched only when the image match settings ask to send results only. Otherwise
     * capturePrepare gets null.
     */
    public final void run() {
    	byte[] matchData = null;
    	IXFactorMatchSettings settings = this.val$holder.this$0.properties.getImageMatchSettings();
    	
    	if (settings != null && settings.isSendResultOnly())
    		matchData = this.val$holder.this$0.matchDataSource.getMatchData(settings.getDataKey());

        this.val$holder.this$0.handler.capturePrepare(this.val$holder.this$0, this.val$holder.this$0.properties, matchData);
    }
}
