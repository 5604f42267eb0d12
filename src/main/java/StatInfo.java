import java.util.Hashtable;

/**
 * calls and time are running sums. servers is the count of distinct servers seen, stored as
 * dataList keys.
 */
class StatInfo{
    String name;
    int calls;
    long time;
    int servers;
    Hashtable dataList;
    
    StatInfo(String name, int calls, long time, String server){
		this.name = name;
		this.calls = calls;
		this.time = time;
		dataList = new Hashtable();
		dataList.put(server, "");
		this.servers = dataList.size();
    }
    public void addInfo( int calls, long time, String server ){
	    this.calls += calls;
		this.time += time;
		dataList.put(server, ""); 
		servers = dataList.size();
    }

	
}
