// Stand-in for the Node.js runtime library, libnode.so (on a phone, the nodejs-mobile library, which is
// Android-only): node::Start runs this machine's own node executable with the same arguments as a child
// process, waits for it and returns its exit code. The child ends with the thread that started it, and so
// with the JVM, so that no server outlives a run.
#include "node.h"

#include <cerrno>
#include <csignal>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

#include <vector>

namespace node {

int Start(int argc, char *argv[]) {
    std::vector<char *> argomenti(argv, argv + argc);
    argomenti.push_back(nullptr);
    pid_t padre = getpid();
    pid_t figlio = fork();
    if (figlio < 0) {
        return 1;
    }
    if (figlio == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != padre) {
            _exit(1);
        }
        execvp("node", argomenti.data());
        _exit(127);
    }
    int stato = 0;
    while (waitpid(figlio, &stato, 0) < 0) {
        if (errno != EINTR) {
            return 1;
        }
    }
    return WIFEXITED(stato) ? WEXITSTATUS(stato) : 128 + WTERMSIG(stato);
}

}
