import os
import sys
import unittest

import torch

sys.path.insert(0, os.path.join(os.path.dirname(__file__), '..', '..', '..'))
from fl_common import average, share  # noqa: E402


class FlCommonTest(unittest.TestCase):

    def test_averaging_weighs_each_client_by_its_share_size(self):
        states = [{'w': torch.tensor([0.0, 4.0])}, {'w': torch.tensor([4.0, 0.0])}]
        self.assertTrue(torch.allclose(average(states, [1, 3])['w'], torch.tensor([3.0, 1.0])))

    def test_shares_cover_the_training_set_once(self):
        shares = [list(share(range(10), index, 3).indices) for index in range(3)]
        self.assertEqual(sum(shares, []), list(range(10)))


if __name__ == '__main__':
    unittest.main()
