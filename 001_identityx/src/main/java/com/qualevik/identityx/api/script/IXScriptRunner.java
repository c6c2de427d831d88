/*
 * Runs a script on a background thread: a ScriptLoop walks the factor list, asks the handler to
 * capture each supported factor, waits on the script's monitor until next, stop or a navigation
 * call wakes it, waits for chunk data, then has the handler submit the factor. The caller thread
 * shares activeFactorIndex, advance, stopped and activeFactor with the loop, and navigation shifts
 * the index and interrupts the active factor. Options must be set while stopped, and
 * convertScriptToActions called before run, since the loop reads the factor list once at its
 * start.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.network.ChunkRequestListener;
import com.qualevik.identityx.api.network.ChunkRequestManager;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.util.Log;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.me.JSONException;

public class IXScriptRunner
{
    final class ScriptLoop implements Runnable {

    	/**
    	 * Alias for the outer runner, so the loop body reads and writes the same fields that the
    	 * caller-side methods change.
    	 */
    	private IXScriptRunner runner;

    	private ScriptLoop() {
        	runner = IXScriptRunner.this;
        }

    	@Override
    	public final void run() {
    		
        	// Resetting here lets a finished runner run again from the first factor.
        	runner.stopped = false;
        	runner.activeFactorIndex = 0;
        	runner.activeFactor = null;

            try {
                
            	runner.handler.scriptStarted(runner.script);
            	
	        	Vector factors = runner.script.getFactors();
	        	
		        while ((runner.activeFactorIndex < factors.size()) && !runner.stopped)
		        {
		        	// Get the next (active) factor
		        	runner.activeFactor = (IXFactor)factors.elementAt(runner.activeFactorIndex);
		        	// The index is advanced before capture, so while a factor runs the index
		        	// points one past it, and retryFactor, previousFactor and skipFactor rely on
		        	// that. For example, with factor 2 active the index is 3, and retryFactor sets
		        	// it to 2 so that factor is captured again.
		        	runner.activeFactorIndex++;

		            // If we don't support this type of factor, then skip it
		            if (!runner.handler.isSupported(runner.activeFactor)){
		                // Unsupported factors are neither captured nor submitted.
		                continue;
		            }

		            // advance is false only after previousFactor(false). In that case the factor
		            // is not captured, and the loop waits until next sets advance back to true.
		            if (runner.advance) {

			            // Start the chunk manager
			            if (runner.chunkManager != null) {
			            	runner.chunkManager.start();
			            }
			
			            // Capture the factor
			            runner.handler.scriptCaptureFactor(runner.script, runner.activeFactor);
		            }

		            // Pause the thread, and wait for a notify to say
	            	// that it is OK to carry on; a stop() made during capture already has.
	            	synchronized (runner.script) {
	            		if (!runner.stopped) {
	            			runner.script.wait();
	            		}
	            	}

	            	// Wait for the chunk data
		            if (runner.advance && (runner.chunkManager != null)) {
		            	runner.chunkManager.waitForData();
		            }

		            // Allow the handler to submit the data for this factor
		            runner.handler.scriptSubmitFactor(runner.transaction, runner.activeFactor);
		        }
	            
            } catch (Exception ex) {
            	// Any exception ends the walk but still reaches the transaction submit and the
            	// completion callback below.
            	Log.exception(ex, true);
            }
	        
            // Submit the transaction, and on enrollment also the converted factors
        	if (runner.transaction != null) {
        		// The transaction is submitted first, and on enrollment each factor from the last
        		// convertScriptToActions call is submitted after it.
        		runner.transaction.submit(null);
        		
        		if (runner.transaction.isEnrollment()) {
        			Vector convertedScriptFactors = runner.getConvertedScriptFactors();
        			Iterator iter = convertedScriptFactors.iterator();
        			while(iter.hasNext()) {
	            		runner.transaction.submit((IXFactor)iter.next());
        			}
        		}
        	}

        	// Tell the handler that the script has now completed; no loop runs from here on.
        	boolean stopped = runner.stopped;
        	runner.stopped = true;
            runner.handler.scriptCompleted(runner.script, stopped);
        }
    }
    
    
    
    private IXDefaultScriptHandler handler;
    private int activeFactorIndex = 0;
    /**
     * True while no loop is running; setOption, submitData and run all check it.
     */
    private boolean stopped = true;
    private IXScript script = null;
    private IXFactor activeFactor = null;
    private boolean advance = true;
    private IXTransaction transaction = null;
    private ChunkRequestManager chunkManager = null;
    // Factors converted to actions by convertScriptToActions (none before it is called)
    private Vector convertedScriptFactors = new Vector();
    
    public IXScriptRunner(IXTransaction transaction) {
    	this(transaction, null);
    }
    
    public IXScriptRunner(String script) {
    	this(null, script);
    }
    
    /**
     * With a transaction, the script comes from it and a chunk manager is created. Without one,
     * the script is parsed from scriptData, and a null or unparsable string leaves script null, in
     * which case run reports completion at once.
     */
    public IXScriptRunner(IXTransaction transaction, String scriptData) {

        this.transaction = transaction;
        if (transaction != null) {
        	
        	// Ensure factors are removed.
        	transaction.getBiometrics().removeAllFactors();
	        
        	script = transaction.getScript();
            // The listener attaches the response headers to whichever factor is active when the
            // chunk requests finish.
            chunkManager = new ChunkRequestManager(transaction, new ChunkRequestListener() {
                @Override
                public final void chunkRequestsCompleted(Hashtable responseHeaders) {
                	if (IXScriptRunner.this.activeFactor != null) {
                		IXScriptRunner.this.activeFactor.addMetadata(responseHeaders);
                	}
                }
            });
        }
        else {
        	
			try {
				if (scriptData != null) {
					script = new IXScript(scriptData);
				}
			} catch (JSONException ex) {
				Log.exception(ex, false);
			}
            
        }
        
    }

    
    public IXScript getScript() {
    	return script;
    }
    
    public IXTransaction getTransaction() {
    	return transaction;
    }

    /**
     * Throws a plain Exception when the runner has no transaction.
     */
    public boolean isEnrollment() throws Exception {
    	if (transaction == null) {
    		throw new Exception();
    	}
    	return transaction.isEnrollment();
    }
    
    /**
     * Each call rebuilds the option objects from the script JSON, so changes made to a returned
     * option are not seen by a later call.
     */
    public Vector getOptions(boolean isEnrollment) {
    	return script.getOptions(isEnrollment);
    }

    public Vector getVerifyOptions() {
    	return script.getOptions(false);
    }
    
    public Vector getEnrollOptions() {
    	return script.getOptions(true);
    }
    
    
    /**
     * While the loop runs, the option is not set and an error is logged instead.
     */
    public void setOption(IXScriptOption option) {
    	if (stopped) {
    		script.setOption(option);
    	}
    	else {
    		Log.error("Script: Option not set. Script is running");
    	}
    }
    
    public void setVerificationOption(int option) {
        selectOption(option, false);
    }

    public void setEnrollmentOption(int option) {
        selectOption(option, true);
    }
 
    // For split enrolment and verification
    public void setOptions(int enrollmentOption, int verificationOption) {
    	Vector enrollOptions = getEnrollOptions();
    	Vector verifyOptions = getVerifyOptions();
    	IXScriptOption enrollScriptOption = findOption(enrollOptions, enrollmentOption);
    	IXScriptOption verifyScriptOption = findOption(verifyOptions, verificationOption);
    	IXScriptOption resultScriptOption = null;
    	// For example, valid enrollment index 0 and verification index 1 give verification option
    	// 1 with enrollment option 0's activities appended after its own.
    	if ((enrollScriptOption == null) && (verifyScriptOption == null)) {
    		resultScriptOption = null;
    	} else if ((enrollScriptOption != null) && (verifyScriptOption == null)) {
    		resultScriptOption = enrollScriptOption;
    	} else if ((enrollScriptOption == null) && (verifyScriptOption != null)) {
    		resultScriptOption = verifyScriptOption;
    	} else if ((enrollScriptOption != null) && (verifyScriptOption != null)) {
    		// They're both set so join them together
    		verifyScriptOption.addEnrollOption(enrollScriptOption);
    		resultScriptOption = verifyScriptOption;
    	}
    	// With no option selected while enrollment options exist,
    	// use an empty IXScriptOption
    	if ((resultScriptOption == null) && (enrollScriptOption == null) && (enrollOptions.size() > 0)) {
    		resultScriptOption = new IXScriptOption();
    	}
    	setOption(resultScriptOption);
    }

    // For split enrolment and verification
    public void setOptions(int[] enrollmentOptions, int verificationOption) {
    	Vector enrollOptions = getEnrollOptions();
    	Vector verifyOptions = getVerifyOptions();
    	IXScriptOption enrollScriptOption;
    	IXScriptOption resultScriptOption = findOption(verifyOptions, verificationOption);
    	for (int x=0; x<enrollmentOptions.length; x++) {
    		enrollScriptOption = findOption(enrollOptions, enrollmentOptions[x]);
    		if ((enrollScriptOption == null) || (resultScriptOption == null)) {
    			resultScriptOption = enrollScriptOption;
    		} else {
    			// They're both set so join them together
    			resultScriptOption.addEnrollOption(enrollScriptOption);
    		}
    	}
    	// With no option selected while enrollment options exist,
    	// use an empty IXScriptOption
    	if ((resultScriptOption == null) && (enrollOptions.size() > 0)) {
    		resultScriptOption = new IXScriptOption();
    	}
    	setOption(resultScriptOption);
    }

    /**
     * Returns null for an empty list or for an index outside 0 to size-1.
     */
    private static IXScriptOption findOption(Vector options, int i) {
		try {
			if (options.size() == 0) {
				return null;
			}
			if (i < 0 || i >= options.size()) {
				return null;
			}
			return (IXScriptOption)options.elementAt(i);
		}
		catch (Exception ex) {
			Log.error("Script: Unknown option: "+ i);
		}
		return null;
    }
    
    /**
     * Unlike findOption, this has no range check: an out-of-range index throws inside the try and
     * is only logged, which leaves the current option unchanged. An empty list returns silently.
     */
    private void selectOption(int i, boolean isEnrollment) {

        Vector options = script.getOptions(isEnrollment);

		try {
			if (options.size() == 0) {
				return;
			}
	    	setOption((IXScriptOption)options.elementAt(i));
		}
		catch (Exception ex) {
			Log.error("Script: Unknown option: "+ i);
		}
    }
    
    // Returns the factors converted to actions by convertScriptToActions.
    public Vector getConvertedScriptFactors() {
    	return convertedScriptFactors;
    }
    
    public Vector convertScriptToActions() {
    	return convertScriptToActions(script.getOption());
    }
    
    /**
     * Maps image to IX_DATA_FACE, voice to IX_DATA_VOICE, and text with exactly one layout holding
     * one item to IX_DATA_PIN (the transaction's action codes). The converted ids are removed in
     * place from the option's activity vector, so getFactors no longer yields them. A failure midway
     * keeps the partial actions but skips the removal.
     */
    public Vector convertScriptToActions(IXScriptOption scriptOption) {

        Vector actions = new Vector();
        Vector optimizedActivities = new Vector();
        // Reset on every call, even when scriptOption is null, so the loop submits only factors
        // from the latest conversion.
        this.convertedScriptFactors = new Vector();

        if (scriptOption != null) {
            
			try {           
            Vector activities = scriptOption.getActivities();
            Vector factors = script.getAllFactors();

		    Enumeration aEnum = activities.elements();
		    while (aEnum.hasMoreElements()) {
		    	
		        String factorUniqueId = (String)aEnum.nextElement();
		        
                IXFactor factor = script.findFactorWithId(factorUniqueId, factors);
                if (factor != null) {
                    String factorName = factor.getName();

                    if ("image".equals(factorName)) {

                        actions.addElement(new Integer(IXTransaction.IX_DATA_FACE));
                        optimizedActivities.add(factorUniqueId);
                        this.convertedScriptFactors.add(factor);
                    }
                    else if ("voice".equals(factorName)) {
                            
                        actions.addElement(new Integer(IXTransaction.IX_DATA_VOICE));
                        optimizedActivities.add(factorUniqueId);
                        this.convertedScriptFactors.add(factor);
                    }
                    else if ("text".equals(factorName)) {
                            
                        Vector layouts = factor.getLayouts();
                        if (layouts.size() == 1) {
                        	
                            IXFactorLayout layout = (IXFactorLayout)layouts.firstElement();
                            if (layout.getItems().size() == 1) {

                                actions.addElement(new Integer(IXTransaction.IX_DATA_PIN));
                                optimizedActivities.add(factorUniqueId);
                                this.convertedScriptFactors.add(factor);
                            }
                        }
                    }
                }
		    }

		    // Remove the activities of factors which have been converted
		    activities.removeAll(optimizedActivities);
		    
            } catch (Exception ex) {
            	Log.error(ex.getMessage());
            }
        }

        return actions;
    }
    
    
    /**
     * Checks every enrollment option in the script, not only the selected one, for the factor's
     * unique id, and gives false when there are no enrollment options.
     */
    public boolean isEnrollment(IXFactor factor) {

    	IXScriptOption option;
        
    	Vector options = getEnrollOptions();

	    Enumeration aEnum = options.elements();
	    while (aEnum.hasMoreElements()) {
			
	        option = (IXScriptOption)aEnum.nextElement();
	        if (option.hasFactor(factor.getUniqueId())) {
	        	return true;
	        }
		}
		
		return false;
    }
    
    
//- Data request methods -----------------------------------------------------

    
    public void addChunk(DataInputStream data) {
    	// Chunks go to the currently active factor. Without a transaction there is no chunk
    	// manager, and the data is dropped.
    	if (chunkManager != null) {
    		chunkManager.addChunk(activeFactor, data);
    	}
    }
    

    public void finishedSendingChunks() {
    	if (chunkManager != null) {
    		chunkManager.stop();
    	}
    }
    

    /**
     * Does nothing without a listener or transaction, or when no loop is running. Otherwise the
     * stream becomes the factor's result and the result string is stored under "MatchResults"
     * before the transaction sends the active factor.
     */
    public void submitData(DataInputStream data, String result, RequestListener requestListener) {
    	
    	if ((requestListener == null) || (transaction == null)) {
    		return;
    	}
    	
        if (stopped) {
            return;
        }

        if (data != null) {
        	activeFactor.setResult(data);
        }
        
        if (result != null) {
        	activeFactor.setResult("MatchResults", result);
        }
        
        transaction.submitData(activeFactor, requestListener);
    }

    
    public void submitData(RequestListener requestListener) {
    	submitData(null, null, requestListener);
    }
    

    public void clearData() {
    	// Clears the active factor's result that is stored under the factor's own name.
    	activeFactor.clearResult(this.activeFactor.getName());
    }
    

    /**
     * The handler is stored even when a loop is already running, in which case no new loop starts.
     * Without a script, the handler is told at once that the script completed, with stopped set to
     * true.
     */
    public void run(IXDefaultScriptHandler handler) {

    	this.handler = handler;

    	if (stopped) {

            if (script != null) {
            	(new Thread(new ScriptLoop())).start();
            }
            else {
            	handler.scriptCompleted(script, true);
            }
    	}
    }
    

    public void next() {
        
    	// While advancing, next only marks the active factor complete. When the loop is paused by
    	// previousFactor(false), next sets advance and wakes the waiting loop.
    	if (advance) {
    		if (activeFactor != null) {
    			activeFactor.complete();
    		}
    	}
    	else {
    		synchronized (script) {
    			advance = true;
    			script.notifyAll();
    		}
    	}
    }
    

    public void stop() {
    	
        if ((script == null) || stopped) {
        	return;
        }

        // The flag is set before the factor is interrupted, which may wake the loop, so the loop
        // always sees it. The loop then submits the current factor and exits.
        synchronized (script) {
            stopped = true;
        }
        if (activeFactor != null) {
        	activeFactor.interrupt();
        }

        synchronized (script) {
            script.notifyAll();
        }
    }
    

    /**
     * Also stops the chunk manager, which stop alone leaves running.
     */
    public void cancel() {
    	stop();
    	if (chunkManager != null) {
    		chunkManager.stop();
    	}
    }
    
    
    /**
     * Only interrupts the active factor and leaves the index as it is, which already points past
     * the active factor.
     */
    public void nextFactor() {

        if (script == null) {
        	return;
        }

        if (activeFactor != null) {
        	activeFactor.interrupt();
        }
    }
    
    
    /**
     * Going back subtracts two because the index sits one past the active factor, so with factor 2
     * active the index drops from 3 to 1. With the first factor active, the index stays at 1 and
     * the loop continues with the second factor. A paused loop is woken inside the same lock, so
     * it sees the new index. A false argument makes the loop skip capture and wait at the factor
     * it reaches.
     */
    public void previousFactor(boolean forwards) {

        if (script == null) {
        	return;
        }

        synchronized (script) {
            if (!advance) {
                script.notifyAll();
            }

            advance = forwards;

            if (activeFactorIndex > 1)
            	activeFactorIndex -= 2;
        }

        if (activeFactor != null) {
        	activeFactor.interrupt();
        }
    }
    
        
    /**
     * Moves the index past the factor that would come next, so that factor is neither captured nor
     * submitted.
     */
    public void skipFactor() {

        if (script == null) {
        	return;
        }

        synchronized (script) {
        	activeFactorIndex++;
        }

        if (activeFactor != null) {
        	activeFactor.interrupt();
        }
    }
    
    
    /**
     * Moves the index back onto the active factor, so the loop captures that factor again.
     */
    public void retryFactor() {

        if (script == null) {
        	return;
        }

        synchronized (script) {
            if (activeFactorIndex > 0) {
            	activeFactorIndex--;
            }
        }

        if (activeFactor != null) {
        	activeFactor.interrupt();
        }
    }
    
    
    /**
     * While the loop runs, this is one past the active factor's position in the factor list.
     */
    public int getActiveFactorIndex() {
        return activeFactorIndex;
    }
    

    /**
     * Always returns 0.
     */
    public int getXcount() {
    	return 0;
    }
}
