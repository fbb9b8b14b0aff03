"""The server's Python half: CentralizedFL (server) drives it line by line over stdin and stdout."""
from fl_common import Net, accuracy, answer, average, decode, encode, load_cifar, loader, log, read_line, setting

data = setting('Data location', str)
batch_size = setting('Batch size')
workers = setting('Workers')
rounds = setting('Rounds')
setting('Local epochs')  # the clients train them

setting('Setting up number of clients')  # the Java side waits for this text

read_line()  # Start
values = [int(v) for v in read_line().split()]
sizes = dict(zip(values[0::2], values[1::2]))
test_batches = loader(load_cifar(data, False), batch_size, workers)
model = Net()
answer(encode(model.state_dict()))

for round_number in range(1, rounds + 1):
    states = {}
    while len(states) < len(sizes):
        index = int(read_line())
        states[index] = decode(read_line())
    model.load_state_dict(average(list(states.values()), [sizes[i] for i in states]))
    result = accuracy(model, test_batches)
    log('Round %d: test accuracy %.2f%%' % (round_number, result))
    if round_number < rounds:
        answer(encode(model.state_dict()))

answer('Final test accuracy: %.2f%%' % result)
answer('TERMINATED')
read_line()  # bye
