package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 101.
 */
class OrderService1: OrderServiceBase() {
    override val serviceId: Int?
        get() = 101
}
