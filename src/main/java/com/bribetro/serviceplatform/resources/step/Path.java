/*
 * Finds join paths between fields of different DataStores with a breadth-first search over foreign
 * keys, then turns them into per-store select fields and join conditions. detectPath records, for
 * each field it reaches, the field it came from (path) and the foreign-key column used (fkPath),
 * then stores the path with its termination field. postProcess walks back from that field to build
 * a "store:field," string, and removeCommonPaths uses these strings to drop any path contained in
 * another. buildFinalSelects then walks each remaining path backwards, filling queryRes with
 * fields to select and where with foreign-key column to referenced-field pairs.
 */
package com.bribetro.serviceplatform.resources.step;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.ForeignKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

public class Path {
    public Field terminationField ; 
    public StringBuilder strPath;
    /**
     * Maps each reached field to the field it was reached from; the start field maps to null,
     * which ends every backward walk.
     */
    public HashMap<Field,Field> path = new HashMap<Field,Field>();
    /**
     * Maps a referenced field to the foreign-key column in the predecessor's store that led to it.
     */
    public HashMap<Field,Field> fkPath = new HashMap<Field,Field>();
    
    public void addEdge(Field startNode,Field endNode){
        path.put(startNode, endNode);
    }
    
    public void addFKEdge(Field startNode,Field endNode){
        fkPath.put(startNode, endNode);
    }
    
    public void setTerminationField(Field tf){
        terminationField = tf;
    }
    
    public static void postProcess(final Path objPath){
        StringBuilder sbuilder = new StringBuilder();
        // The walk runs from the termination field back to the start; a path start A.x to B.y to
        // C.z yields "C:z,B:y,A:x,".
        Field curr = objPath.terminationField;
        Field prev = null;
        while(curr != null){
            prev = curr;
            sbuilder.append(curr.getDataStore().getName());
            sbuilder.append(":").append(curr.getName()).append(",");
            System.out.println(sbuilder);
            curr = objPath.path.get(curr);
        }
        System.out.println("subilder::" +sbuilder);
        objPath.strPath = sbuilder;
    }
    
    
    /**
     * Compares each path's string with every later one. If the earlier string occurs inside a
     * later one, the earlier path is removed; if a later string occurs inside the earlier one, the
     * later path is removed. For example, "B:y,A:x," inside "C:z,B:y,A:x," removes the shorter
     * path.
     */
    public static void removeCommonPaths(Vector<Path> paths){
        int i = 0,j =1;
        while(i < paths.size()-1 && j < paths.size()){
            Path path = paths.get(i);
            StringBuilder sb = path.strPath;
            if(sb != null && sb.length() != 0 && !sb.equals("")){
                int k = j ;
                while(k < paths.size()){
                    StringBuilder sb2 = paths.get(k).strPath;
                    if(sb2 != null && sb2.length() != 0 && !sb2.equals("")){
                        if(sb2.indexOf(sb.toString()) != -1){
                            paths.remove(i);
                            System.out.println("removevevevevev11---"+sb);
                            // Combined with the i++ below, this keeps i on the same index, which
                            // now holds the path that moved up.
                            i--;
                            break;
                        }
                        else if(sb.indexOf(sb2.toString()) != -1){
                            System.out.println("removevevevevev22");
                            paths.remove(k);
                            // Offsets the k++ so that the element shifted into slot k is still
                            // compared.
                            k--;
                        }
                    }
                    k++;
                }
            }
            i++;
            j = i +1;
        }
        System.out.println("Finally Paths:::" + paths);
    }
    
    public static void detectPath(Field fStart,DataStore start,Field fEnd,DataStore end,Vector<Path> paths ){
        LinkedList<Field> queue = new LinkedList<Field>();
        queue.addLast(fStart);
        HashSet<Field> visitedFields = new HashSet<Field>();
        visitedFields.add(fStart);
        Path objPath = new Path();
        // Marks the start so that the backward walks stop here.
        objPath.addEdge(fStart,null);
        Field terminationField = null;
        search: while(!queue.isEmpty()){
            Field t = queue.removeFirst();
            if(t == fEnd){
                terminationField = t;
                objPath.addEdge(fEnd,null);
                break;
            }
            else if(t.getDataStore() == fEnd.getDataStore()){
                terminationField = t;
                objPath.addEdge(fEnd,t);
                break;
            }
            else {
                
                HashMap<String, ForeignKey> fKeys = t.getDataStore().getForeignKeys();
                // Follows every foreign key of the current field's store; only the first column of
                // each key is recorded.
                for(String fkeyName:fKeys.keySet()) {
                	
                    ForeignKey fkey = fKeys.get(fkeyName);
                    Field field = fkey.getReference();
                    Field fKeyField = fkey.getFields().iterator().next();
                    System.out.println("fKeyField::;" + fKeyField + " field :::: " + field);
                    if(t.getDataStore() == fEnd.getDataStore()) {
                        terminationField = t;
                        objPath.addEdge(fEnd,t);
                        break;
                    }
                    // Reaching the target store through a key ends the whole search through the
                    // labelled break.
                    if(field == fEnd || field.getDataStore() == fEnd.getDataStore()){
                        terminationField = field;
                        objPath.addEdge(field,t);
                        objPath.addFKEdge(field, fKeyField);
                        break search;
                    }
                    else{
                        // Each field is enqueued once, and only its first predecessor edge is
                        // kept, so the backward walk cannot cycle.
                        if(!visitedFields.contains(field)){
                            queue.addLast(field);
                            visitedFields.add(field);
                            objPath.addEdge(field, t);
                            objPath.addFKEdge(field, fKeyField);
                        }
                    }
                } 
                
            }
        }
        // The path is added even when no route exists; its termination field is then null and its
        // string is empty.
        paths.add(objPath);
        objPath.setTerminationField(terminationField);
        postProcess(objPath);
        
    }
    
    public static void buildFinalSelects(Vector<Path> paths,LinkedHashMap<DataStore,HashSet<Field>> queryRes,LinkedHashMap<DataStore,HashMap<Field,Field>> where){
        for(Path path:paths){
            HashMap<Field, Field> fkPath = path.fkPath;
            Field curr = path.terminationField;
            Field prev = null;
            while(curr != null){
                // Each store's select set is created when the walk first reaches that store.
                if(queryRes.get(curr.getDataStore()) == null) {
                    queryRes.put(curr.getDataStore(), new HashSet<Field>());
                }
                queryRes.get(curr.getDataStore()).add(curr);
                // fkPath has an entry only when curr was reached through a foreign key; f is that
                // key's column in the predecessor's store.
                if(fkPath.containsKey(curr)) {
                    Field f = fkPath.get(curr);
                    if(where.get(f.getDataStore()) == null){
                        where.put(f.getDataStore(), new HashMap<Field,Field>());
                    }
                    System.out.println("HERERERE buildFinalSelects >>> wherererere");
                    HashMap<String, ForeignKey> fkeys = f.getDataStore().getForeignKeys();
                    for(String strFKey:fkeys.keySet()){
                        ForeignKey fk = fkeys.get(strFKey);
                        // Every foreign key of f's store that points into curr's store adds a join
                        // pair; its referenced field's store is curr's, whose set already exists
                        // above.
                        if(fk.getReference().getDataStore() == curr.getDataStore()) {
                            Field fKeyField = fk.getFields().iterator().next();
                            where.get(f.getDataStore()).put(fKeyField, fk.getReference());
                            queryRes.get(fk.getReference().getDataStore()).add(fk.getReference());
                            
                        }
                    }
                }
                prev = curr;
                // Steps to the predecessor; the walk ends after the start field, which maps to
                // null.
                curr = path.path.get(curr);
            }
        }
        
    }

}
