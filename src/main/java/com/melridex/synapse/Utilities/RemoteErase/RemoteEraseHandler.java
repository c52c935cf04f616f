/*
 * Carries out a remote erase command that arrives as an IM message in a dedicated request room. A
 * notification for the request or response room triggers a fetch of the latest messages. When a
 * fetch for the request room completes, load marks the pending request messages read and scans
 * them for the request flag. On the first match it sends an "OK!" reply to the response room. When
 * that send succeeds or fails, the handler unregisters itself, removes all personal data and
 * terminates the app. The constructor registers both listeners, and destory removes them.
 */
package com.melridex.synapse.Utilities.RemoteErase;

import android.os.Handler;
import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMData.IMSMsg;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;

import java.util.ArrayList;

import app.audio.SnailPhoneManager;

public class RemoteEraseHandler implements IMDBAccessor.SendMsgListener, IMDBAccessor.RecvMsgListener
	{
		public static final String LOGTAG = "RemoteEraseHandler";
		
		/** SMessage */
		public static final String RID_SMSG_REQUEST = "smsg-rc";
		public static final String RID_SMSG_RESPONSE = "smsg-rc-res";
		
		private static final String RESPONSE_CODE = "OK!";
		private static final String FLAG_CODE_START_WITH = "RC-flags:";
		
		private static final int FLAG_RE_CANCEL = 0;
		/**
		 * The flags sit in the top byte: 0x1<<24 is 16777216, so a message whose content is
		 * "16777216" is an erase request.
		 */
		private static final int FLAG_RE_REQUEST = 0x1<<24;
		private static final int FLAG_RE_SUCCESS = 0x2<<24;
		private static final int FLAG_RE_FAILURE = 0x3<<24;
		
		private SynapseService mMainService;
		private SnailPhoneManager mSPManager;
		private IMDBAccessor mIMDBAccessor;
		
		/**
		 * Set before the reply is sent so that later fetches never send a second reply or start a
		 * second erase through this instance.
		 */
		private boolean mRemoteEraseDone;
		private Handler mHandler = new Handler();
		
		public RemoteEraseHandler(SynapseService service, SnailPhoneManager spManager, IMDBAccessor imdbAccessor)
		{
			mMainService = service;
			mSPManager = spManager;
			mIMDBAccessor = imdbAccessor;
			
			mIMDBAccessor.addSendMsgListener(this);
			mIMDBAccessor.addRecvMsgListener(this);
			
			mRemoteEraseDone = false;
		}
		
		private void load()
		{
				final ArrayList<IMSMsg> imSMsgs = mIMDBAccessor.getIMSMsgs(RID_SMSG_REQUEST, true, true);
				
				// No request messages means nothing to do and nothing is marked read.
				if(imSMsgs.size() <= 0)
					return;
				
				Log.i(LOGTAG, "imSMsgs.size : " + imSMsgs.size());
				
				// Every fetched message is marked read before any content is inspected, so
				// messages that are later skipped are acknowledged too.
				for(IMSMsg msg : imSMsgs)
				{
					mIMDBAccessor.requestSendingReadForSingleMessage(msg.getIndex());
				}
				
				Log.i(LOGTAG, "requestSendingReadForSingleMessage - after");

				for(IMSMsg msg : imSMsgs)
				{
					Log.i(LOGTAG, "title : " + msg.getTitle());

					String content = msg.getContent();
					Log.i(LOGTAG, "content: " + content);
					int flag;
					// Content starting with "RC-flags:" counts as FLAG_RE_CANCEL. Any other
					// content must be a decimal integer. A message holding anything else is
					// skipped.
					if (content.startsWith(FLAG_CODE_START_WITH))
					{
						String parsedContent = content.substring(FLAG_CODE_START_WITH.length());
						flag = FLAG_RE_CANCEL;
					}
					else
					{
						try
						{
							flag = Integer.parseInt(content);
						}
						catch (NumberFormatException e)
						{
							Log.w(LOGTAG, "non-numeric content skipped");
							continue;
						}
					}
					
					Log.i(LOGTAG, "flag: " + flag);
					
					// Only the request flag acts; cancel and other numbers fall through to the
					// next message. The return stops the scan after the first request, and the
					// erase itself waits for the send callback of the reply.
					if (flag == FLAG_RE_REQUEST)
					{
						if(!mRemoteEraseDone)
						{
							// execute remote-erase command!!!
							mRemoteEraseDone = true;
							response();
							Log.i(LOGTAG, "원격 소거 진행 중..... ");
							return;
						}
					}
				}
		}
		
		private void requestInterimIMSMsgs()
		{
			// resend interim response messages that have no rtype
			ArrayList<IMSMsg> imsMsgs = mIMDBAccessor.getInterimIMSMsgsWithoutRType(RID_SMSG_RESPONSE);
			
			if(imsMsgs.size() > 0)
			{
				Log.i(LOGTAG, "getInterimIMSMsgsWithoutRType - size : " + imsMsgs.size());
				
				for(IMSMsg msg : imsMsgs)
					mIMDBAccessor.requestResendingWithTID(msg.getTID(), null);
			}
			
			Log.i(LOGTAG, "getInterimIMSMsgsWithoutRType - after");
		}
		
		private void response()
		{
			// Sends the fixed "OK!" content to the response room; the send outcome is what starts
			// processRemoteErase.
			IMSMsg imSMsg = new IMSMsg();
			imSMsg.setContent(RESPONSE_CODE);
			mIMDBAccessor.requestSendingSingleMessage(RID_SMSG_RESPONSE, imSMsg);
		}
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
		public void destory()
		{
			// processRemoteErase unregisters the same two listeners by itself before erasing.
			mIMDBAccessor.removeSendMsgListener(this);
			mIMDBAccessor.removeRecvMsgListener(this);
		}

		
		// *******************************************************************************
		// * Inherited Functions
		// * .. IMDBAccessor.RecvMsgListener
		// *******************************************************************************
		@Override
		public void onProgressForRecvMsgs(long startTimestamp, long currLastTimestamp, long currReceivedMsgs)
		{	
		}

		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		@Override
		public void onLatestMsgsPrepared(long startTimestamp, int receivedMsgs, final String lastRID) 
		{
			// Reacts only to fetches that start at timestamp 0, as requested in onNotifReceived,
			// and only when the last room fetched is the request room.
			if(startTimestamp != 0)
				return;
			
			if(lastRID != null && lastRID.equals(RID_SMSG_REQUEST))
			{
				Log.i(LOGTAG, "onLatestMsgsPrepared >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastRID);
				
				load();
			}
		}
		
		@Override
		public void onLatestMsgsFailure(long startTimestamp, SnailPhoneEngine.ErrorType err, SnailPhoneEngine.ReasonType reason, String callbackData)
		{		
		}
		

		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		@Override
		public boolean onNotifReceived(String rid)
		{
			// For the two erase rooms a fetch from timestamp 0 is requested and false is returned;
			// every other room yields true.
			if(rid.equals(RID_SMSG_REQUEST) || rid.equals(RID_SMSG_RESPONSE))
			{
				// 새로운 메세지를 받는다!
				mIMDBAccessor.requestReceivingLatestMsgs(0);
				
				return false;
			}
			
			return true;
		}

		// *******************************************************************************
		// * Inherited Functions
		// * .. IMDBAccessor.SendMsgListener
		// *******************************************************************************
		@Override
		public void onProgressForSendMsg(String rid, long tid, long currMsgLength, long totalMsgLength)
		{
		}
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		@Override
		public void onSendMsgSuccess(String rid, long tid, int index, long timestamp) 
		{
			Log.i(LOGTAG, "[onSendMsgSuccess] >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + rid);
			
			// Success and failure both lead to the erase, so a failed reply still lets the wipe go
			// ahead; sends to other rooms are ignored.
			if(rid.equals(RID_SMSG_RESPONSE))
				processRemoteErase(rid);
		}

		@Override
		public void onSendMsgFailure(String rid, long tid, SnailPhoneEngine.ErrorType err, SnailPhoneEngine.ReasonType reason, String callbackData)
		{
			// ignore all errors...
			if(rid.equals(RID_SMSG_RESPONSE))
				processRemoteErase(rid);
		}
		
		@Override
		public void onExitRoomSuccess(String rid)
		{
		}

		@Override
		public void onExitRoomFailure(String rid)
		{
		}
		
		@Override
		public void onReadSuccess(String rid, String localID)
		{
		}
		
		@Override
		public void onReadFailure(String rid, String localID)
		{
		}
		
		public void processRemoteErase(final String rid)
		{
			// After 100 ms on the Handler's thread, the listeners are removed first so no further
			// callbacks arrive. The personal data is then removed before the application is
			// terminated.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mIMDBAccessor.removeSendMsgListener(RemoteEraseHandler.this);
					mIMDBAccessor.removeRecvMsgListener(RemoteEraseHandler.this);
					
					mMainService.removeAllMyPersonalData();
					
					((SynapseApp) mMainService.getApplicationContext()).terminate();
				}
			}, 100);
		}
	};
