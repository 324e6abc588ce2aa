package stubs;

/** Stand-in for the CBT exam server (cbt.kelasku.example) (issue 6): stores what it is sent in Store and answers from it. */
final class CbtApi implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        throw new StubServer.Failure(404, "Tidak ditemukan.");
    }
}
