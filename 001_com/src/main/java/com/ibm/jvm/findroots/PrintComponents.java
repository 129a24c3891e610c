/*
 * Prints the strongly connected components of the reference graph, then lists the member objects
 * of every component with more than one vertex. Component ids and object ids are separate spaces,
 * so getName(int) here names components while super.getName names objects.
 */
package com.ibm.jvm.findroots;

/** A class that prints the strong components of the graph */

public class PrintComponents extends PrintBase {

    NewGraph strongComponents;

    public static void main(String args[]) {
        PrintComponents prog = new PrintComponents();
        prog.start(args, "PrintComponents" );
    }

    String[] options() {
    return new String[] { "-excludeobject <addr>",
                          "-excludeclass <name>",
                          };
    }

    String[] optionDescriptions() {
    return new String[] { "\tExclude object with this address (hex)",
                          "\tExclude all objects of this class (eg java/lang/Object)",
                          };
    }

    void parseEnd() {
        strongComponents = graph.findStrongComponents();
        strongComponents.deleted.set(0);
        strongComponents.print(this);
        System.out.println("");
        System.out.println("Now print the contents of the strong components referred to by the #n above");
        for (int i = 0; i < strongComponents.size; i++) {
            int id = strongComponents.vertexIds.get(i);
            // Single-member components were already printed by name, so only larger ones get a
            // member listing.
            if (strongComponents.vertexSizes.get(i) == 1)
                continue;
            System.out.println("");
            System.out.println("*** #" + id + " ***");
            System.out.println("");
            int cids[] = graph.dagIdToIds(id);
            for (int j = 0; j < cids.length; j++) {
                System.out.println("0x" + hex(cids[j]) + " " + super.getName(cids[j]));
            }
        }
    }

   	public String getName(int vid) {
        int vertex = strongComponents.idToIndex(vid);
        int vertexSize = strongComponents.vertexSizes.get(vertex);
        // A one-vertex component is shown as its single object, as 0x plus its hex id and its
        // name; a larger one as #id followed by its member count.
        if (vertexSize == 1) {
            int id = graph.dagIdToId(vid);
            return "0x" + hex(id) + " " + super.getName(id);
        }
        return "#" + vid + " " + vertexSize;
    }

}
