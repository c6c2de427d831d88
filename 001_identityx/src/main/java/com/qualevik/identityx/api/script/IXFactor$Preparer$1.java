package com.qualevik.identityx.api.script;

final class IXFactor$Preparer$1 implements Runnable {
    private IXFactor.Preparer preparer;

    IXFactor$Preparer$1(IXFactor.Preparer preparer) {
        this.preparer = preparer;
    }

    /**
     * Match data is fetched only when the image match settings ask to send results only. Otherwise
     * capturePrepare gets null.
     */
    public final void run() {
    	byte[] matchData = null;
    	IXFactorMatchSettings settings = this.preparer.factor.properties.getImageMatchSettings();
    	
    	if (settings != null && settings.isSendResultOnly())
    		matchData = this.preparer.factor.matchDataSource.getMatchData(settings.getDataKey());

        this.preparer.factor.handler.capturePrepare(this.preparer.factor, this.preparer.factor.properties, matchData);
    }
}
