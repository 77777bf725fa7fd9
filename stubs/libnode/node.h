// Stand-in for the Node.js runtime's header (on a phone, the nodejs-mobile library's node.h): it declares
// only node::Start, the one call of the app's native-lib.
#ifndef NODE_H
#define NODE_H

namespace node {
int Start(int argc, char *argv[]);
}

#endif
