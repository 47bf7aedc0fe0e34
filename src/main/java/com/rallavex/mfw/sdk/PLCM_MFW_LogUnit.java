/*
 * Carries one parsed log record as eight public fields with matching getters and setters. A record
 * is built either field by field or all at once through the full constructor. equals and hashCode
 * both cover every field, so two records match only when all eight agree, with a null content or
 * level matching only null.
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_LogUnit {

	public long timestamp;
	public boolean expired;
	public int funclevel;
	
	public String level;
	public int pid;
	public int tid;
	
	public String content;
	
	/**
	 * The length is stored as given, and nothing here ties it to content.length().
	 */
	public int length;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public int getFunclevel() {
		return funclevel;
	}

	public void setFunclevel(int funclevel) {
		this.funclevel = funclevel;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (PLCM_MFW_LogUnit.class != obj.getClass())
			return false;
		PLCM_MFW_LogUnit other = (PLCM_MFW_LogUnit) obj;
		// content and level are compared null-safely: null equals only null, and otherwise
		// String.equals decides.
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (expired != other.expired)
			return false;
		if (funclevel != other.funclevel)
			return false;
		if (length != other.length)
			return false;
		if (level == null) {
			if (other.level != null)
				return false;
		} else if (!level.equals(other.level))
			return false;
		if (pid != other.pid)
			return false;
		if (tid != other.tid)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Every field is public and mutable, so changing one after the record is stored in a
		// hash-based collection changes its hash and can leave it unreachable there.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((content == null) ? 0 : content.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (expired ? 1231 : 1237);
		result = prime * result + funclevel;
		result = prime * result + length;
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + pid;
		result = prime * result + tid;
		// Folds the long by XORing its high and low halves. For example, timestamp 0x100000002
		// gives 1 ^ 2 = 3.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PLCM_MFW_LogUnit [timestamp=");
		builder.append(timestamp);
		builder.append(", expired=");
		builder.append(expired);
		builder.append(", funclevel=");
		builder.append(funclevel);
		builder.append(", level=");
		builder.append(level);
		builder.append(", pid=");
		builder.append(pid);
		builder.append(", tid=");
		builder.append(tid);
		builder.append(", content=");
		builder.append(content);
		builder.append(", length=");
		builder.append(length);
		builder.append("]");
		return builder.toString();
	}

	public PLCM_MFW_LogUnit(long timestamp, boolean expired, int funclevel,
			String level, int pid, int tid, String content, int length) {
		super();
		this.timestamp = timestamp;
		this.expired = expired;
		this.funclevel = funclevel;
		this.level = level;
		this.pid = pid;
		this.tid = tid;
		this.content = content;
		this.length = length;
	}

	/**
	 * Leaves timestamp, funclevel, pid, tid and length at 0, expired false, and level and content
	 * null.
	 */
	public PLCM_MFW_LogUnit() {
		super();
	}
}
