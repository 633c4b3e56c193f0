/*
 * Walks each path given on the command line and tries to delete every file or directory whose name
 * has a character outside digits, word characters, whitespace and _+-=~., printing each deletion;
 * subdirectories are searched before their own name is tested.
 */
package auer.tool;

import java.io.File;

public class ChuckFile {
	
	public void Filter(String path){
		File dir = new File(path);
		String[] names = dir.list();
		// list returns null when the path is not a directory or cannot be read, so such an
		// argument ends the walk quietly.
		if (names == null) {
			return;
		}
		for (String name : names) {
			boolean isKept = name.matches("[[\\d][\\w][\\s][_+\\-=~][.]]*" );
			boolean isDir = new File(path +"/" +name).isDirectory() ;
			// directories are walked recursively; entries whose names don't match the pattern are deleted
			if (!isKept | isDir ) {
				if (isDir) {
					Filter(path + "/" + name);
				}
				
				if (!isKept)
					if (new File(path +"/" +name).delete()	 )//delete it 
						System.out.println("[delete] "+ name);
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
