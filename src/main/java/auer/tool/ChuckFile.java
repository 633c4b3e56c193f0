package auer.tool;

import java.io.File;

public class ChuckFile {
	
	/**
	 * Deletes every entry whose name does not match the pattern, recursing into subdirectories; a
	 * null listing (not a directory, or unreadable) stops quietly.
	 */
	public void Filter(String path){
		File FilterF = new File(path);
		String[] str = FilterF.list();
		if (str == null) {
			return;
		}
		for (String string : str) {
			boolean isDel = string.matches("[[\\d][\\w][\\s][_+\\-=~][.]]*" );
			boolean isDir = new File(path +"/" +string).isDirectory() ;
			// directories are walked recursively; entries whose names don't match the pattern are deleted
			if (!isDel | isDir ) {
				if (isDir) {
					Filter(path + "/" + string);
				}
				
				// Subdirectories are filtered before this, but File.delete still fails silently on
				// a directory that keeps any children.
				if (!isDel)
					if (new File(path +"/" +string).delete()	 )//delete it 
						System.out.println("[delete] "+ string);
			}
		}
		
	}
	
	public static void main(String[] args) {
		
		for (String path : args) {
			System.out.println("[PATH] "+ path);
			new ChuckFile().Filter(path);
		}
	}

}
