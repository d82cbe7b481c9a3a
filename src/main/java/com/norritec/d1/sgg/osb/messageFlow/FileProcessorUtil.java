/*
 * Gives message flows static calls for reporting errors and adding to counters. Each method passes
 * its arguments unchanged to the matching static method of GenericFileProcessor and keeps no state
 * of its own. The two int constants are the transaction type values meant for
 * MessageFlowAddTransactionCount.
 */
package com.norritec.d1.sgg.osb.messageFlow;

import com.norritec.d1.sgg.osb.common.GenericFileProcessor;

import org.apache.xmlbeans.XmlObject;

/**
 * 
 * The FileProcessorUtil class provides functionality that is used inside of 
 * message flows.
 * 
 */
public final class FileProcessorUtil {
	/**
	 * Transaction type parameter of MessageFlowAddTransactionCount.
	 */
	public static final int TRANSACTION_TYPE_USAGE = 1;
	
	/**
	 * Transaction type parameter of MessageFlowAddTransactionCount.
	 */
	public static final int TRANSACTION_TYPE_EVENT = 2;
	
	/**
	 * Do not use.
	 */
	@Deprecated
	public static void MessageFlowErrorOccured(String errorMessage,
					String messageProperties,
					String businessServiceName,					
					String serviceComments) {
		
		// Passes all four strings on in the same order, with no check or conversion here.
		GenericFileProcessor.MessageFlowErrorOccured(errorMessage,
                messageProperties, 
                businessServiceName,
                serviceComments
                );		
	}
	
	/**
	 * Do not use.
	 */
	@Deprecated
	public static void MessageFlowAddTransactionCount(int transactionType,
			int nTransactionsToAdd) {
		
		GenericFileProcessor.MessageFlowAddTransactionCount(transactionType, nTransactionsToAdd);
	}


	/**
	 * The XmlObject is handed on as it is; this class neither reads nor checks it.
	 */
	public static void messageFlowErrorOccurredEvent(XmlObject xmlObject) {
		GenericFileProcessor.messageFlowErrorOccurredEventOnThread(xmlObject);		
	}

	public static void messageFlowErrorOccurredIMD(XmlObject xmlObject) {
		GenericFileProcessor.messageFlowErrorOccurredIMDOnThread(xmlObject);
	}

	public static void messageFlowErrorOccurredPlain(XmlObject xmlObject) {
		GenericFileProcessor.messageFlowErrorOccurredPlainOnThread(xmlObject);
	}


	/**
	 * The increment goes through unchanged, so a zero or negative value is left to
	 * GenericFileProcessor.
	 */
	public static void messageFlowIncResultEvent(int increment) {
		GenericFileProcessor.messageFlowIncResultEventOnThread(increment);
	}

	public static void messageFlowIncResultIMD(int increment) {
		GenericFileProcessor.messageFlowIncResultIMDOnThread(increment);
	}


	public static void messageFlowIncFilterEvent(int increment) {
		GenericFileProcessor.messageFlowIncFilterEventOnThread(increment);
	}

	public static void messageFlowIncFilterIMD(int increment) {
		GenericFileProcessor.messageFlowIncFilterIMDOnThread(increment);
	}

}
