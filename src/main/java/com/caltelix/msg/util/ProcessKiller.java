/*
 * Runs ps once in the constructor and keeps its output lines. killProcess parses those lines into
 * pid, user and name records and finds the user running com.caltelix.msg. It then kills every
 * process with the requested name under that user via android.os.Process.killProcess. Errors
 * inside killProcess are printed, not thrown, so a bad name or a missing user kills nothing.
 */
package com.caltelix.msg.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class ProcessKiller {
	private List<String> mPsList = new ArrayList<String>();

	public ProcessKiller () {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ps");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (p != null){
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				String line = null;
				while((line = bufferedReader.readLine()) != null) {
					mPsList.add(line);
				}
				// Drops the first output line, the ps column header.
				mPsList.remove(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private List<ProcessDescription> makeProcessDescriptionList(List<String> psList){
		List<ProcessDescription> processList = new ArrayList<ProcessDescription>();
		// A second header check, in case the list still starts with a USER and PID line.
		if(psList.get(0).contains("USER") && psList.get(0).contains("PID")) psList.remove(0);
		for(String psLine : psList){
			// Splitting on single spaces and skipping empty pieces treats runs of spaces as one.
			// The first field is the user, the second the pid and the ninth the name, e.g. "u0_a12
			// 1234 ... com.caltelix.msg". A pid that fails to parse skips index++, so the next
			// field is tried as the pid.
			String[] s = psLine.split(" ");
			int index = 0;
			int pid = 0;
			String user = null;
			String name = null;
			for(int i = 0; i < s.length; i++){
				String each = s[i].trim();
				if(!TextUtils.isEmpty(each)) {
					if(index == 0){
						user = each;
					}else if(1 == index){
						String pidString = each;
						try{
							pid = Integer.valueOf(pidString);
						}catch(NumberFormatException nfe){
							nfe.printStackTrace();
							continue;
						}
					}else if(8 == index){
						name = each;
					}
					index++;
				}
			}
			// A line with fewer than nine fields still yields a record, with a null name.
			ProcessDescription pd = new ProcessDescription(pid, name, user);
			processList.add(pd);
		}

		return processList;
	}

	/**
	 * The user of the first process named com.caltelix.msg, or null if none is listed.
	 */
	private String getUserName(List<ProcessDescription> processDescriptionList){
		String userName = null;
		for(ProcessDescription pd : processDescriptionList){
			if("com.caltelix.msg".equalsIgnoreCase(pd.mName)){
				userName = pd.mUser;
				break;
			}
		}
		return userName;
	}

	private List<Integer> getPidToBeKilled(List<ProcessDescription> processList, String userName, String name) throws InvalidParameterException {

		ArrayList<Integer> pidList = new ArrayList<Integer>();

		for(ProcessDescription pd : processList){
			if(TextUtils.isEmpty(name)){
				throw new InvalidParameterException("MUST specify a name to kill");
			}
			// If no com.caltelix.msg process was listed, userName is null and this call throws;
			// killProcess catches that, so nothing is killed.
			if(userName.equalsIgnoreCase(pd.mUser) && name.equalsIgnoreCase(pd.mName)){
				pidList.add(pd.mPid);
			}
		}

		return pidList;
	}


	/** Kills the processes with the given name that run under this app's user. */
	public void killProcess(String name) {
		try {
			List<ProcessKiller.ProcessDescription> processDescriptionList = new ArrayList<ProcessDescription>();
			if(null != mPsList && mPsList.size()>0){
				processDescriptionList = makeProcessDescriptionList(mPsList);
			}

			String userName = getUserName(processDescriptionList);
			List<Integer> pidList = getPidToBeKilled(processDescriptionList, userName, name);
			for(int pid : pidList){
				android.os.Process.killProcess(pid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public class ProcessDescription {
		int mPid;
		String mName;
		String mUser;

		public ProcessDescription(int pid, String name, String user){
			mPid = pid;
			mName = name;
			mUser = user;
		}
	}
}
